/*
 * Mapped superclass for lookup tables: a generated Integer id, an enabled flag, a custom-entry
 * flag and an optional display order, each mapped to its own column.
 */
package com.melnodor.commons.domain;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Base for lookup tables: enabled entries, custom entries and a display order.
 */
@MappedSuperclass
public abstract class LookupValue extends IEntity<Integer> {

    @Id
    @GeneratedValue
    private Integer id;

    /**
     * New entries start enabled unless set otherwise.
     */
    @Column(name = "enabled")
    private boolean enabled = true;

    @Column(name = "custom_entry")
    private boolean customEntry;

    /**
     * An Integer so that a row may have no order at all.
     */
    @Column(name = "display_order")
    private Integer displayOrder;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCustomEntry() {
        return customEntry;
    }

    public void setCustomEntry(boolean customEntry) {
        this.customEntry = customEntry;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }
}
