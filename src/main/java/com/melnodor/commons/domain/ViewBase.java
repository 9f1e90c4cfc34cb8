package com.melnodor.commons.domain;

/**
 * Base of the view objects that IViewDaoBase returns.
 */
public abstract class ViewBase {
}
