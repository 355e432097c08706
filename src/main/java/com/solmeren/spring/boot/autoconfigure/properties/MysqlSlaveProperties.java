package com.solmeren.spring.boot.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * mysql.slave 数据源配置.
 */
@ConfigurationProperties(prefix = "mysql.slave")
public class MysqlSlaveProperties extends MysqlBaseProperties {
}
