package com.melnodor.commons.dao;

/**
 * nothing should be put here. use {@link IEntityManager} instead.
 */
@Deprecated
public interface IDaoBase extends IEntityManager {

}
