/*
 * Implements the binder stub through which other processes read PTT call state, register listeners
 * and mask dispatch services. Call-state queries, call-state notices and listener registration go
 * to the MainService singleton when an instance exists; otherwise they return 0 or do nothing. The
 * detail-state and service-state queries return fixed values. maskServices folds a list of
 * {service, direction, status} entries into two bit masks, one per status. It then translates the
 * caller's source index through convertSource and passes each non-empty mask to the IP dispatch
 * object. Any exception during masking is caught and logged, not propagated.
 */
package com.motorola.ptt;

import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.List;

/**
 * OmegaInterface class.
 */
public class OmegaInterface extends IOmegaInterface.Stub {
  private static final String TAG = "OmegaInterface";

  /**
   * Services.
   */
  private static final int TYPE_SERVICE = 0;
  /**
   * Service codes read at position TYPE_SERVICE of each maskServices entry. Only 0, 1, 2 and 5
   * have a case in the switches, so an entry with any other code sets no bits.
   */
  private static final int SERVICE_CALL_ALERT_INDEX = 0;
  private static final int SERVICE_GROUP_CALL_INDEX = 1;
  private static final int SERVICE_PRIVATE_CALL_INDEX = 2;
  private static final int SERVICE_SDGC_INDEX = 5;

  /**
   * Direction.
   */
  private static final int TYPE_DIRECTION = 1;
  /**
   * Direction codes read at position TYPE_DIRECTION. BOTH sets the outgoing bit and the incoming
   * bit for the service; any other value sets neither.
   */
  private static final int DIRECTION_OUTGOING_INDEX = 0;
  private static final int DIRECTION_INCOMING_INDEX = 1;
  private static final int DIRECTION_BOTH_INDEX = 2;

  /**
   * Status.
   */
  private static final int TYPE_STATUS = 2;
  /**
   * Status codes are also the indexes into the two-slot mask array in maskServices, which is why
   * only 0 and 1 are accepted there.
   */
  private static final int STATUS_UNMASK_INDEX = 0;
  private static final int STATUS_MASK_INDEX = 1;

  /**
   * Source.
   */
  private static final int SOURCE_TELEPHONY_MANAGER_INDEX = 0x3E;
  private static final int SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX = 0x3F;

  /**
   * In convertSource, indexes 0 through 10 map to the same value. Only the two telephony manager
   * indexes, 0x3E and 0x3F, are renumbered, to 11 and 12.
   */
  private static final int SOURCE_PHONE_APP_INDEX = 0;
  private static final int SOURCE_SDGC_FEATURE_ENABLE_INDEX = 1;
  private static final int SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX = 2;
  private static final int SOURCE_CALL_ALERT_QUEUED_INDEX = 3;
  private static final int SOURCE_BATT_TEMP_MONITOR_INDEX = 4;
  private static final int SOURCE_PROVISIONING_APP_INDEX = 5;
  private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX = 6;
  private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX = 7;
  private static final int SOURCE_GC_FEATURE_ENABLE_INDEX = 8;
  private static final int SOURCE_OMEGA_APP_INDEX = 9;
  private static final int SOURCE_NOT_IDEN_PHONE_APP_INDEX = 10;

  OmegaInterface() {
  }

  /**
   * Gets the Omega PTT call state.
   */
  public int getOmegaPttCallState() {
    // With no MainService instance the state reads as 0.
    MainService service = MainService.getInstance();
    if (service != null) {
      return service.getOmegaPttCallState();
    }
    return 0;
  }

  /**
   * Gets the Omega PTT call detail state.
   */
  public int getOmegaPttCallDetailState() {
    // Fixed value; no service is consulted.
    return 100;
  }

  /**
   * Gets the Omega PTT service state.
   */
  public int getOmegaPttServiceState() {
    return 1;
  }

  /**
   * Notifies the Native PTT call state.
   */
  public void notifyNativePttCallState(int callState) {
    MainService service = MainService.getInstance();
    if (service != null) {
      service.notifyNativePttCallState(callState);
    }
  }

  /**
   * Does nothing.
   */
  public void setPttKeyPressedStatus(boolean pressed) {
  }

  /**
   * Registers a listener with the main service.
   */
  public void listen(IOmegaListener listener, int flags) {
    MainService service = MainService.getInstance();
    if (service != null) {
      // Every registration made through this interface passes true as the third argument.
      service.listen(listener, flags, true);
    }
  }

  /**
   * Masks/unmasks PTT dispatch services.
   * 
   * @param maskServices
   *          Entries of {service, direction, status}
   * @param maskSdgc
   *          Unused
   * @param mask
   *          Unused
   * @param source
   *          The source index of the mask/unmask request
   */
  public void maskServices(List maskServices, int source, boolean maskSdgc, boolean mask) {
    try {
      Dispatch dispatch = MainApp.getInstance().getIpDispatch();
      // With no IP dispatch object the request is dropped before the list is read.
      if (dispatch == null) {
        return;
      }

      // Slot 0 collects bits to unmask and slot 1 collects bits to mask; the entry's status picks
      // the slot directly.
      int[] mServices = new int[2];
      int size = maskServices.size();
      for (int i = 0; i < size; i++) {
        // Each element must be an Object[] holding non-null Integers at indexes 0 to 2. Any other
        // shape throws in this loop and is caught below. That abandons the whole request before
        // any dispatch call is made.
        Object[] mItems = (Object[]) maskServices.get(i);
        int itService = (Integer) mItems[TYPE_SERVICE];
        int itDirection = (Integer) mItems[TYPE_DIRECTION];
        int itStatus = (Integer) mItems[TYPE_STATUS];

        // This check runs before the status is used as an array index, so an out-of-range status
        // skips the entry instead of throwing.
        if (itStatus != STATUS_UNMASK_INDEX
            && itStatus != STATUS_MASK_INDEX) {
          continue;
        }

        // Outgoing service bits
        if (itDirection == DIRECTION_OUTGOING_INDEX
            || itDirection == DIRECTION_BOTH_INDEX) {
          // Example: group call (1) with direction BOTH (2) and status mask (1) ORs 0x20 here and
          // 0x10 in the incoming switch into mServices[1], giving 0x30.
          switch (itService) {
            case SERVICE_CALL_ALERT_INDEX:
              mServices[itStatus] |= 0x02;
              break;
            case SERVICE_GROUP_CALL_INDEX:
              mServices[itStatus] |= 0x20;
              break;
            case SERVICE_PRIVATE_CALL_INDEX:
              mServices[itStatus] |= 0x08;
              break;
            case SERVICE_SDGC_INDEX:
              mServices[itStatus] |= 0x80;
              break;
          }
        }

        // Incoming service bits
        if (itDirection == DIRECTION_INCOMING_INDEX
            || itDirection == DIRECTION_BOTH_INDEX) {
          switch (itService) {
            case SERVICE_CALL_ALERT_INDEX:
              mServices[itStatus] |= 0x01;
              break;
            case SERVICE_GROUP_CALL_INDEX:
              mServices[itStatus] |= 0x10;
              break;
            case SERVICE_PRIVATE_CALL_INDEX:
              mServices[itStatus] |= 0x04;
              break;
            case SERVICE_SDGC_INDEX:
              mServices[itStatus] |= 0x40;
              break;
          }
        }
      }

      // The source is checked only after the loop, so an unknown source discards every bit already
      // collected.
      int mSource = convertSource(source);
      if (mSource == -1) {
        return;
      }

      // A slot with no bits makes no call. Unmask is sent before mask.
      if (mServices[STATUS_UNMASK_INDEX] > 0) {
        dispatch.maskServices(mServices[STATUS_UNMASK_INDEX], false, mSource);
      }
      if (mServices[STATUS_MASK_INDEX] > 0) {
        dispatch.maskServices(mServices[STATUS_MASK_INDEX], true, mSource);
      }
    } catch (Throwable e) {
      OLog.e(TAG, "Error in maskServices", e);
    }
  }

  /**
   * Maps an Omega source index to the dispatch source value, or -1 if unknown.
   */
  private static int convertSource(int source) {
    int result;
    // Example: convertSource(0x3F) returns 12, convertSource(4) returns 4, and convertSource(11)
    // returns -1.
    switch (source) {
      case SOURCE_PHONE_APP_INDEX:
        result = 0;
        break;
      case SOURCE_SDGC_FEATURE_ENABLE_INDEX:
        result = 1;
        break;
      case SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX:
        result = 2;
        break;
      case SOURCE_CALL_ALERT_QUEUED_INDEX:
        result = 3;
        break;
      case SOURCE_BATT_TEMP_MONITOR_INDEX:
        result = 4;
        break;
      case SOURCE_PROVISIONING_APP_INDEX:
        result = 5;
        break;
      case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX:
        result = 6;
        break;
      case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX:
        result = 7;
        break;
      case SOURCE_GC_FEATURE_ENABLE_INDEX:
        result = 8;
        break;

      case SOURCE_OMEGA_APP_INDEX:
        result = 9;
        break;

      case SOURCE_NOT_IDEN_PHONE_APP_INDEX:
        result = 10;
        break;

      case SOURCE_TELEPHONY_MANAGER_INDEX:
        result = 11;
        break;
      case SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX:
        result = 12;
        break;

      default:
        result = -1;
    }
    return result;
  }
}
