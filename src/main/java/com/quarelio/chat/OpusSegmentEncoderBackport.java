/*
 * Declares a public final class in this package with no fields or methods.
 */
package com.quarelio.chat;

public final class OpusSegmentEncoderBackport {
}
