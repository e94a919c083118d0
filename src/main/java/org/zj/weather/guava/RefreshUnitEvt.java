/*
 * Field-less marker event whose type alone is the whole message.
 */
package org.zj.weather.guava;

public class RefreshUnitEvt {
}
