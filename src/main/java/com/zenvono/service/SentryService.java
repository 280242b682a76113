/*
 * Gives the services a SentryLog(String) call for text lines, such as the action name
 * PortSipService passes when a push token arrives.
 */
package com.zenvono.service;

public class SentryService {
  void SentryLog(String Text){
  }
}
