/*
 * Holds shared string keys; UPDATE_NOTIFICATION_STATE and CONTROL_STATE_FROM_UI both equal
 * "workflow", so a comparison by value cannot tell them apart.
 */
package com.syvanex.smash.models;

public class BroadcastChannel {
  public static final String UPDATE_NOTIFICATION_STATE = "workflow";

  public static final String TRANSFER_STATE = "state";
  public static final String TRANSFER_PROGRESS = "progress";
  public static final String TRANSFER_ERROR = "error";

  public static final String CONTROL_STATE_FROM_UI = "workflow";
}
