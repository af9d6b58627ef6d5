/*
 * Lists the four states a proxy can report; ProxyState starts at STOPPED.
 */
package com.galteza.model

enum class ProxyStatus { STOPPED, CONNECTING, CONNECTED, ERROR }
