/*
 * Declares nothing of its own, so replies to name-based lookups parse exactly like replies to
 * coordinate lookups.
 */
package com.solteno.responses;

public class GetNearestAddressByNameResponseArray extends GetNearestAddressResponseArray {
}
