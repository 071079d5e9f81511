/*
 * Implemented by layout strategies, which position a control's children inside validate().
 */
package rs.lib.ui.box;

/**
 * Lays out a control's children when the control validates.
 */
public interface Layouter {
    void validate();
}
