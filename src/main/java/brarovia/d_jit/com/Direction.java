/*
 * Three labels for motion relative to a point, including an undefined state.
 */
package brarovia.d_jit.com;

public enum Direction {
    APPROACHING,
    LEAVING,
    UNDEF
}
