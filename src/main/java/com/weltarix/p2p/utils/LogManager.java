package com.weltarix.p2p.utils;

/**
 * Held by the engines for their logs; nothing is called on it yet.
 */
public class LogManager {
}
