package com.solmeren.spring.boot.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * mysql.master 数据源配置.
 */
@ConfigurationProperties(prefix = "mysql.master")
public class MysqlMasterProperties extends MysqlBaseProperties {
}
