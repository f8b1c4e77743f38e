package com.quavivik.example;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Registers the request and session scopes and the current HttpServletRequest as a web application
 * context does, so that MessageService gets the request of the calling thread.
 */
public class WebRequestScopes implements BeanFactoryPostProcessor {

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		// Runs before any bean is created, so request- and session-scoped beans can be defined in
		// this non-web context.
		WebApplicationContextUtils.registerWebApplicationScopes(beanFactory);
	}
}
