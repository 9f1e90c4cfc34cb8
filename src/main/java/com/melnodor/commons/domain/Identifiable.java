package com.melnodor.commons.domain;

import java.io.Serializable;

/**
 * An object with an identifier: entities, lookup values and code values.
 */
public interface Identifiable<T extends Serializable> {
    T getId();
}
