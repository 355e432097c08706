/*
 * Returns an SLF4J logger for the class.
 */
package com.jsmframe.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the jsmframe framework's LogUtil.
 */
public class LogUtil {

    public static Logger log(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
