/*
 * Field-less marker event; subscribers tell it apart by its class alone.
 */
package kr.pelvara.common.bus.event;

public final class ScrollEvent {
}
