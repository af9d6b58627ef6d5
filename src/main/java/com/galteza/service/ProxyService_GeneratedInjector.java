/*
 * Declares one method that supplies a ProxyService with its injected members.
 */
package com.galteza.service;

public interface ProxyService_GeneratedInjector
     {
  void injectProxyService(ProxyService service);
}
