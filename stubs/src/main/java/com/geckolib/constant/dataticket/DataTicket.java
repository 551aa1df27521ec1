// Stand-in for GeckoLib (not served here): only the members this mod calls.
package com.geckolib.constant.dataticket;

public record DataTicket<D>(String id, Class<? extends D> objectType) {
}
