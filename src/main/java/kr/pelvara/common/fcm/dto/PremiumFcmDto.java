/*
 * Reacts to a premium push by posting an empty MessageEvent on the event bus; handle replaces the
 * base handle without calling super.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.MessageEvent;

@Keep
public final class PremiumFcmDto extends AbstractFcmDto {

    @Override
    public void handle(Context context, Intent intent) {
        EventBus.getInstance().post(new MessageEvent());
    }
}
