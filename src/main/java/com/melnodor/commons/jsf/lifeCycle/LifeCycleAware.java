/*
 * Declares the callbacks that PhaseCallbackSupport runs just before and just after each JSF phase.
 * During restore view it calls the initialize pair when the request has no javax.faces.ViewState
 * parameter, and the restore pair otherwise.
 */
package com.melnodor.commons.jsf.lifeCycle;

import javax.faces.context.FacesContext;

public interface LifeCycleAware
{
	void beforeInitializeView(FacesContext context);

	void afterInitializeView(FacesContext context);

	void beforeRestoreView(FacesContext facesContext);

	void afterRestoreView(FacesContext facesContext);

	void beforeApplyRequestValues(FacesContext facesContext);

	void afterApplyRequestValues(FacesContext facesContext);

	void beforeProcessValidations(FacesContext facesContext);

	void afterProcessValidations(FacesContext facesContext);

	void beforeUpdateModelValues(FacesContext facesContext);

	void afterUpdateModelValues(FacesContext facesContext);

	void beforeInvokeApplication(FacesContext facesContext);

	void afterInvokeApplication(FacesContext facesContext);

	void beforeRenderResponse(FacesContext facesContext);

	void afterRenderResponse(FacesContext facesContext);

}
