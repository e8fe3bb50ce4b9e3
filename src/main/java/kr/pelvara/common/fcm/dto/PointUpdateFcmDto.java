/*
 * Relays a point-balance push as a PointChangeEvent carrying point; handle does not call
 * super.handle, and point stays 0 when the payload omits it.
 */
package kr.pelvara.common.fcm.dto;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import kr.pelvara.common.bus.EventBus;
import kr.pelvara.common.bus.event.PointChangeEvent;

@Keep
public final class PointUpdateFcmDto extends AbstractFcmDto {

    private int point;

    @Override
    public void handle(Context context, Intent intent) {
        EventBus.getInstance().post(new PointChangeEvent(point));
    }
}
