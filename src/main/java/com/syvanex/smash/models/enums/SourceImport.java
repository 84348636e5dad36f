/*
 * Records whether imported content came from media, from files, or from neither.
 */
package com.syvanex.smash.models.enums;

public enum SourceImport {
    Media,
    Files,
    Undefined
}
