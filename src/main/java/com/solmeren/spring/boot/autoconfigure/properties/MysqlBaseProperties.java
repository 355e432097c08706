/*
 * Shared settings for one pooled connection source, bound under its own prefix by each subclass.
 * The pool sizes start at commons-pool's GenericObjectPool defaults, so a size left unset equals
 * the pool's own default. Only the connection fields start null.
 */
package com.solmeren.spring.boot.autoconfigure.properties;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 数据源配置, 未设置的连接池参数取 DBCP 1.4 的默认值.
 */
public abstract class MysqlBaseProperties {

    public String driverClassName;
    public String url;
    public String username;
    public String password;
    /**
     * DEFAULT_MAX_ACTIVE is 8, the value a pool keeps when its maxActive is left unset.
     */
    public int maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;
    public int maxIdle = GenericObjectPool.DEFAULT_MAX_IDLE;
    public int minIdle = GenericObjectPool.DEFAULT_MIN_IDLE;
    public String validationQuery;
    /**
     * Defaults to true here, so connections are checked as they are borrowed unless set to false.
     */
    public boolean testOnBorrow = true;

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }
}
