package com.solmeren.spring.boot.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * mysql.default 数据源配置.
 */
@ConfigurationProperties(prefix = "mysql.default")
public class MysqlProperties extends MysqlBaseProperties {
}
