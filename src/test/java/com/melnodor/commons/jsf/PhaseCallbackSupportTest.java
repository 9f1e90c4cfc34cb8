/*
 * Drives RegexPhaseCallbackSupport by hand over chosen JSF phases and records which callbacks a
 * backing bean receives. request builds a mock FacesContext for a GET to /shop/orders/list.xhtml
 * under context path /shop, optionally carrying a view state parameter so it counts as a postback.
 * runPhases then fires beforePhase and afterPhase for each phase in the given order. The tests
 * cover a bean found in the request map, a bean held by a Spring root context, and a configured
 * regex that matches no bean.
 */
package com.melnodor.commons.jsf;

import static org.junit.Assert.assertEquals;

import com.melnodor.commons.jsf.lifeCycle.LifeCycleAwareBackingBean;
import com.melnodor.commons.jsf.lifeCycle.RegexPhaseCallbackSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;

import org.apache.myfaces.test.mock.MockApplication12;
import org.apache.myfaces.test.mock.MockExternalContext12;
import org.apache.myfaces.test.mock.MockFacesContext12;
import org.apache.myfaces.test.mock.lifecycle.MockLifecycle;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * RegexPhaseCallbackSupport driving the callbacks of the backing bean named by the view path,
 * through a FacesContext run by the test.
 */
public class PhaseCallbackSupportTest {

    /**
     * Appends the name of each overridden callback to calls, so a test can compare the exact
     * order; callbacks it does not override leave no trace.
     */
    public static class RecordingBean extends LifeCycleAwareBackingBean {
        public final List<String> calls = new ArrayList<String>();

        @Override
        public void beforeInitializeView(FacesContext context) {
            calls.add("beforeInitializeView");
        }

        @Override
        public void afterInitializeView(FacesContext context) {
            calls.add("afterInitializeView");
        }

        @Override
        public void beforeRestoreView(FacesContext context) {
            calls.add("beforeRestoreView");
        }

        @Override
        public void afterInvokeApplication(FacesContext context) {
            calls.add("afterInvokeApplication");
        }

        @Override
        public void beforeRenderResponse(FacesContext context) {
            calls.add("beforeRenderResponse");
        }
    }

    /**
     * Set by each call to request and released after every test; each test here calls request, so
     * release always has a context.
     */
    private MockFacesContext12 facesContext;

    @After
    public void release() {
        facesContext.release();
    }

    private MockFacesContext12 request(MockServletContext servletContext, boolean postback) {
        // The URI carries the /shop context path, so the view path the listener sees is
        // /orders/list.xhtml.
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/shop/orders/list.xhtml");
        request.setContextPath("/shop");
        if (postback) {
            // The presence of this view state parameter is what makes the request a postback,
            // which changes which restore-view callbacks fire.
            request.addParameter("javax.faces.ViewState", "state");
        }
        MockExternalContext12 external = new MockExternalContext12(servletContext, request, new MockHttpServletResponse());
        facesContext = new MockFacesContext12(external, new MockLifecycle());
        facesContext.setApplication(new MockApplication12());
        return facesContext;
    }

    /**
     * Both halves of a phase share one event, and phases run in argument order, so the recorded
     * calls follow that order.
     */
    private static void runPhases(RegexPhaseCallbackSupport listener, FacesContext context, PhaseId... phases) {
        for (PhaseId phase : phases) {
            PhaseEvent event = new PhaseEvent(context, phase, new MockLifecycle());
            listener.beforePhase(event);
            listener.afterPhase(event);
        }
    }

    @Test
    public void managedBeanGetsCallbacksForItsView() {
        RecordingBean bean = new RecordingBean();
        MockFacesContext12 context = request(new MockServletContext(), false);
        // The test expects the listener to resolve this view to the name ordersList and find the
        // bean in the request map under it.
        context.getExternalContext().getRequestMap().put("ordersList", bean);
        RegexPhaseCallbackSupport listener = new RegexPhaseCallbackSupport();
        // The listener subscribes to every phase, which is why each phase is sent to it.
        assertEquals(PhaseId.ANY_PHASE, listener.getPhaseId());

        runPhases(listener, context, PhaseId.RESTORE_VIEW, PhaseId.INVOKE_APPLICATION, PhaseId.RENDER_RESPONSE);
        // On a first request, RESTORE_VIEW yields the initialize-view pair, not beforeRestoreView;
        // only the overridden afterInvokeApplication and beforeRenderResponse appear for the later
        // phases.
        assertEquals(Arrays.asList("beforeInitializeView", "afterInitializeView", "afterInvokeApplication", "beforeRenderResponse"),
                bean.calls);
    }

    @Test
    public void springBeanGetsRestoreCallbacksOnPostback() {
        MockServletContext servletContext = new MockServletContext();
        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        spring.registerSingleton("ordersList", RecordingBean.class);
        spring.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);

        // On a postback, only beforeRestoreView fires; the bean is created by Spring, so its
        // record is read back from the context afterwards.
        runPhases(new RegexPhaseCallbackSupport(), request(servletContext, true), PhaseId.RESTORE_VIEW);
        assertEquals(Arrays.asList("beforeRestoreView"), spring.getBean(RecordingBean.class).calls);
    }

    @Test
    public void viewThatNamesNoBeanRunsWithoutCallbacks() {
        MockServletContext servletContext = new MockServletContext();
        // This regex matches only paths under /admin/, so /orders/list.xhtml yields no bean name,
        // and the Spring context is empty as well.
        servletContext.addInitParameter("RegexPhaseCallbackSupport.beanNameRegex", "^/admin/(\\w+)");
        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        spring.refresh();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);

        // No assertion follows: the test passes as long as both phases run without throwing.
        runPhases(new RegexPhaseCallbackSupport(), request(servletContext, false), PhaseId.RESTORE_VIEW, PhaseId.RENDER_RESPONSE);
    }
}
