package com.melnodor.commons.jsf.lifeCycle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Class which allows callback methods to execute at a different points in the JSF lifecycle. It
 * allows callbacks in both just before and just after each phase is called. This provides a granular
 * level with which interfaces can be developed to execute Java in the JSF lifecycle.
 * 
 * Using this class
 * ================
 * 
 * To use PhaseCallbackSupport, the extending subclass must implement a strategy for finding the
 * bean name for the JSF page. RegexPhaseCallbackSupport is one such implementation. There is also
 * an empty implementation of LifeCycleAware provided for you to use and go wild
 * (LifeCycleAwareBackingBean).
 */
public abstract class PhaseCallbackSupport implements PhaseListener
{
	private Log logger = LogFactory.getLog(PhaseCallbackSupport.class);

	/** Cache of bean names keyed by view path. */
	private Map<String, String> viewBeanNames = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Maps a view ID or a context-relative request URI to a bean name. The result is cached per
	 * path, so it should depend only on the path. A null result is stored but still reads as a
	 * miss, so it is worked out again on each request.
	 */
	public abstract String getBeanNameForViewPath(FacesContext facesContext, String viewPath);

	@Override
	public void afterPhase(PhaseEvent phaseEvent)
	{
		FacesContext facesContext = phaseEvent.getFacesContext();

		// The bean is looked up afresh before and after every phase, which is up to twelve lookups
		// per request.
		LifeCycleAware lifeCycleAwareBean = getLifeCycleAwareBean(facesContext);
		if (lifeCycleAwareBean != null) {
			final PhaseId phaseId = phaseEvent.getPhaseId();
			// restore view
			if (phaseId.equals(PhaseId.RESTORE_VIEW)) {
				// A postback carries the view-state parameter, so its absence selects
				// InitializeView instead of RestoreView.
				if (isInitialPageRequest(facesContext)) {
					lifeCycleAwareBean.afterInitializeView(facesContext);
				} else {
					lifeCycleAwareBean.afterRestoreView(facesContext);
				}
			// apply request values
			} else if (phaseId.equals(PhaseId.APPLY_REQUEST_VALUES)) {
				lifeCycleAwareBean.afterApplyRequestValues(facesContext);

			// process validations
			} else if (phaseId.equals(PhaseId.PROCESS_VALIDATIONS)) {
				lifeCycleAwareBean.afterProcessValidations(facesContext);

			// update model values
			} else if (phaseId.equals(PhaseId.UPDATE_MODEL_VALUES)) {
				lifeCycleAwareBean.afterUpdateModelValues(facesContext);

			// invoke application
			} else if (phaseId.equals(PhaseId.INVOKE_APPLICATION)) {
				lifeCycleAwareBean.afterInvokeApplication(facesContext);

			// render response
			} else if (phaseId.equals(PhaseId.RENDER_RESPONSE)) {
				lifeCycleAwareBean.afterRenderResponse(facesContext);
			}
		}
	}

	@Override
	public void beforePhase(PhaseEvent phaseEvent)
	{
		FacesContext facesContext = phaseEvent.getFacesContext();

		LifeCycleAware lifeCycleAwareBean = getLifeCycleAwareBean(facesContext);
		if (lifeCycleAwareBean != null) {
			final PhaseId phaseId = phaseEvent.getPhaseId();
			// restore view
			if (phaseId.equals(PhaseId.RESTORE_VIEW)) {
				if (isInitialPageRequest(facesContext)) {
					lifeCycleAwareBean.beforeInitializeView(facesContext);
				} else {
					lifeCycleAwareBean.beforeRestoreView(facesContext);
				}
			// apply request values
			} else if (phaseId.equals(PhaseId.APPLY_REQUEST_VALUES)) {
				lifeCycleAwareBean.beforeApplyRequestValues(facesContext);

			// process validations
			} else if (phaseId.equals(PhaseId.PROCESS_VALIDATIONS)) {
				lifeCycleAwareBean.beforeProcessValidations(facesContext);

			// update model values
			} else if (phaseId.equals(PhaseId.UPDATE_MODEL_VALUES)) {
				lifeCycleAwareBean.beforeUpdateModelValues(facesContext);

			// invoke application
			} else if (phaseId.equals(PhaseId.INVOKE_APPLICATION)) {
				lifeCycleAwareBean.beforeInvokeApplication(facesContext);

			// render response
			} else if (phaseId.equals(PhaseId.RENDER_RESPONSE)) {
				lifeCycleAwareBean.beforeRenderResponse(facesContext);
			}
		}
	}

	@Override
	public PhaseId getPhaseId()
	{
		// ANY_PHASE makes JSF call beforePhase and afterPhase for all six phases.
		return PhaseId.ANY_PHASE;
	}

	/**
	 * Get the bean which implements the LifeCycleAware interface. Search for this bean first in the
	 * Faces bean factory, then in the Spring context (pure Spring bean or otherwise). The bean name
	 * is cached by view path. Return null if the bean is not found, or if it doesn't implement
	 * LifeCycleAware.
	 * 
	 * @param facesContext
	 * @return Bean (Faces or Spring) associated
	 */
	private LifeCycleAware getLifeCycleAwareBean(FacesContext facesContext)
	{
		String viewPath;
		UIViewRoot viewRoot = facesContext.getViewRoot();
		// Before restore view has run there is no view root, so the path comes from the request
		// URI.
		if (viewRoot == null) {
			// Use the request URI from the servlet request.
			HttpServletRequest request = (HttpServletRequest) facesContext.getExternalContext().getRequest();
			viewPath = request.getRequestURI();
			// This check is for when the application is deployed at the root of the context.
			String context = request.getContextPath();
			// Strips the context path. For example, /app/orders/list.xhtml under context /app
			// gives /orders/list.xhtml.
			if (!context.equals("/")) {
				viewPath = StringUtils.substringAfter(viewPath, context);
			}
			logger.debug("Extracted request URI from servlet request: " + viewPath);
		} else {
			// Use the view ID from the view root.
			viewPath = viewRoot.getViewId();
			logger.debug("Extracted view ID from faces context: " + viewPath);
		}
		String beanName = viewBeanNames.get(viewPath);
		if (beanName == null) {
			beanName = getBeanNameForViewPath(facesContext, viewPath);
			viewBeanNames.put(viewPath, beanName);
		}
		// A path that names no bean has no callbacks
		if (beanName == null) {
			return null;
		}
		//
		// Check for the bean in the Faces bean factory: with a null base the property is the bean name.
		Object object = facesContext.getELContext().getELResolver().getValue(facesContext.getELContext(),
				null, beanName);
		if (object != null) {
			logger.debug("Found backing bean in Faces context: " + beanName);
		}
		//
		// Next, check for the bean in the Spring context, or a Spring bean.
		ServletContext servletContext = (ServletContext) facesContext.getExternalContext().getContext();
		WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
		if (context != null && context.containsBean(beanName)) {
			object = context.getBean(beanName);
			logger.debug("Found backing bean in Spring context: " + beanName);
		}
		// Null means no bean was found or the bean does not implement LifeCycleAware, so every
		// callback is skipped for this view.
		if (object != null && LifeCycleAware.class.isAssignableFrom(object.getClass())) {
			return (LifeCycleAware) object;
		} else {
			logger.debug("Backing bean " + beanName + " does not implement the LifeCycleAware interface");
			return null;
		}
	}

	/**
	 * Assert whether the request is an initial page request by the user. If the
	 * "javax.faces.ViewState" request parameter is present, then it is not.
	 * 
	 * @param facesContext
	 * @return True if the view state request parameter is not present.
	 */
	private boolean isInitialPageRequest(FacesContext facesContext)
	{
		ExternalContext external = facesContext.getExternalContext();
		// Without an external context the request is treated as an initial one.
		if (external != null) {
			return !external.getRequestParameterMap().containsKey("javax.faces.ViewState");
		} else {
			return true;
		}
	}
}
