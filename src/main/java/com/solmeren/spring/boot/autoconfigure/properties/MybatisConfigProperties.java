/*
 * Holds the mybatis.* settings that Spring Boot binds through the setters: the package scanned for
 * type aliases, the mapper XML locations and the page dialect name. A comma-separated
 * mapperLocations value binds into the array, one location per entry.
 */
package com.solmeren.spring.boot.autoconfigure.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * mybatis.* 配置.
 */
@ConfigurationProperties(prefix = "mybatis")
public class MybatisConfigProperties {

    public String typeAliasesPackage;
    public String[] mapperLocations;
    public String pageDbDialect;

    public void setTypeAliasesPackage(String typeAliasesPackage) {
        this.typeAliasesPackage = typeAliasesPackage;
    }

    public void setMapperLocations(String[] mapperLocations) {
        this.mapperLocations = mapperLocations;
    }

    public void setPageDbDialect(String pageDbDialect) {
        this.pageDbDialect = pageDbDialect;
    }
}
