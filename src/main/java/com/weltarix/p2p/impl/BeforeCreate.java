package com.weltarix.p2p.impl;

import java.lang.annotation.Documented;

/**
 * Marks a RecoLive method that may be called before the engine implementation is created.
 */
@Documented
public @interface BeforeCreate {
}
