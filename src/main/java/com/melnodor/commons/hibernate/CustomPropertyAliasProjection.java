package com.melnodor.commons.hibernate;

import org.hibernate.criterion.AliasedProjection;
import org.hibernate.criterion.Projections;

/**
 * Selects a property and reports the dotted bean path as its alias, so that
 * AliasToBeanGraphResultTransformer receives bean paths.
 */
public class CustomPropertyAliasProjection extends AliasedProjection {

    public CustomPropertyAliasProjection(String propertyPath, String beanPathAlias) {
        super(Projections.property(propertyPath), beanPathAlias);
    }
}
