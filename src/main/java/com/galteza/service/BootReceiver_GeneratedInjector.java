/*
 * Declares one method that supplies a BootReceiver with its injected members.
 */
package com.galteza.service;

public interface BootReceiver_GeneratedInjector
     {
  void injectBootReceiver(BootReceiver broadcastReceiver);
}
