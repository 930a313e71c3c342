package com.norvazo.sdk.labelprint;

import com.norvazo.csjlabellib.c.LabelBuilder;

/**
 * The SDK's public name for LabelBuilder.
 */
public class LabelDesign extends LabelBuilder {
}
