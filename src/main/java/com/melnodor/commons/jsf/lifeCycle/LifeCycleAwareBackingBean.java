package com.melnodor.commons.jsf.lifeCycle;

import javax.faces.context.FacesContext;

/**
 * Every callback does nothing, so a backing bean can extend this and override only the phases it
 * needs. PhaseCallbackSupport calls a bean only when its class is assignable to LifeCycleAware.
 */
public class LifeCycleAwareBackingBean implements LifeCycleAware
{
	@Override
	public void afterApplyRequestValues(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void afterInitializeView(FacesContext context)
	{
		// do nothing
	}

	@Override
	public void afterInvokeApplication(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void afterProcessValidations(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void afterRenderResponse(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void afterRestoreView(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void afterUpdateModelValues(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void beforeApplyRequestValues(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void beforeInitializeView(FacesContext context)
	{
		// do nothing
	}

	@Override
	public void beforeInvokeApplication(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void beforeProcessValidations(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void beforeRenderResponse(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void beforeRestoreView(FacesContext facesContext)
	{
		// do nothing
	}

	@Override
	public void beforeUpdateModelValues(FacesContext facesContext)
	{
		// do nothing
	}
}
