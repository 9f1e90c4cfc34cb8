package com.melnodor.commons.hibernate;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.MappingException;
import org.hibernate.dialect.Dialect;
import org.hibernate.id.SequenceGenerator;
import org.hibernate.type.Type;

public class TableNameSequenceGenerator extends SequenceGenerator {
    
    /**
     * Derived sequence names are cut to this many characters.
     */
    public static final int MAX_SEQ_NAME_LENGTH = 30;
    
    private Logger logger = Logger.getLogger(TableNameSequenceGenerator.class);

    /**
     * Perform default configuration if the sequence parameter isn't being overriden.  This defines a default sequence name based on the
     * table mapped to the domain class and calls the Hibernate sequence generator's base configure method.
     */
    @Override
    public void configure(Type type, Properties params, Dialect d) throws MappingException {
        // An explicit sequence parameter always wins. A blank value counts as unset.
        if (StringUtils.isBlank(params.getProperty(SEQUENCE))) {
            String tableName = params.getProperty(SequenceGenerator.TABLE);
            if (tableName != null) {
                String seqName = deriveSequenceName(tableName);
                logger.info("Generated default sequence name for entity " + type.getName() + ": " + seqName);
                // params is changed in place, so the super.configure call below sees the derived
                // name.
                params.setProperty(SEQUENCE, seqName);
            } else {
                // With no table name, SEQUENCE stays blank and the base generator applies its own
                // default.
                logger.warn("No sequence property defined for type " + type.getName() + ", unable to generate a default sequence name");
            }
        }
        super.configure(type, params, d);
    }

    /**
     * Define the sequence name for a table.
     * @param tableName name of the table the sequence is being created for
     * @return sequence name for the table
     */
    public static String deriveSequenceName(String tableName) {
        // Example: table ORDER_LINE_ITEM_HISTORY_ARCHIVE (31 chars) gives "SEQ_" plus 31, which
        // is 35 chars, cut to SEQ_ORDER_LINE_ITEM_HISTORY_AR. Tables sharing their first 26
        // characters map to the same sequence.
        return StringUtils.substring("SEQ_" + tableName, 0, MAX_SEQ_NAME_LENGTH);
    }

}
