/*
 * Builds the MyBatis and JDBC stack from the mysql default, master and slave property sections: up
 * to three DBCP pools, a routing DynamicDataSource over them, a transaction manager and an
 * SqlSessionFactoryBean over that routing source, plus mapper XML locations and a paging plugin.
 * createDynamicDataSource pulls the pools through the other @Bean methods, and the transaction and
 * session beans pull the routing source the same way. As a @Configuration class these inner calls
 * are served by the container's singletons, so every consumer shares the same pools. Each pool
 * method returns null when its section has no URL.
 */
package com.solmeren.spring.boot.autoconfigure;

import com.solmeren.spring.boot.autoconfigure.properties.MybatisConfigProperties;
import com.solmeren.spring.boot.autoconfigure.properties.MysqlMasterProperties;
import com.solmeren.spring.boot.autoconfigure.properties.MysqlProperties;
import com.solmeren.spring.boot.autoconfigure.properties.MysqlSlaveProperties;
import com.jsmframe.db.DynamicDataSource;
import com.jsmframe.interceptor.PageInterceptor;
import com.jsmframe.utils.LogUtil;
import com.jsmframe.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ibatis.plugin.Interceptor;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * mybatis config.
 */

@Configuration
@EnableConfigurationProperties({MybatisConfigProperties.class,
        MysqlProperties.class, MysqlMasterProperties.class, MysqlSlaveProperties.class})
public class MybatisConfig implements InitializingBean {

    private static Logger logger = LogUtil.log(MybatisConfig.class);
    // Registered by the @EnableConfigurationProperties list above; the four property objects are
    // read directly through their public fields.
    @Autowired
    private MybatisConfigProperties mybatisConfigProperties;
    @Autowired
    private MysqlMasterProperties mysqlMasterProperties;
    @Autowired
    private MysqlSlaveProperties mysqlSlaveProperties;
    @Autowired
    private MysqlProperties mysqlProperties;

    /**
     * createDataSourceTransactionManager
     * the transaction management over the dynamic data source.
     * @return DataSourceTransactionManager
     */
    @Bean(name = "transactionManager")
    @ConditionalOnMissingBean(DataSourceTransactionManager.class)
    public DataSourceTransactionManager createDataSourceTransactionManager() {

        DataSourceTransactionManager dataSourceTransactionManager = new DataSourceTransactionManager();
        // The proxied call hands back the container's routing source, and mapper statements join a
        // transaction only because the session factory uses this same DataSource instance.
        dataSourceTransactionManager.setDataSource(createDynamicDataSource());
        return dataSourceTransactionManager;
    }

    @Bean(name = "sqlSessionFactory")
    @ConditionalOnMissingBean(SqlSessionFactoryBean.class)
    public SqlSessionFactoryBean createSqlSessionFactoryBean() {
        SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        //使用 SpringBootVFS
        sqlSessionFactoryBean.setVfs(SpringBootVFS.class);

        // Only a non-empty value gets the framework's model package prepended, e.g.
        // "com.app.model" becomes "com.jsmframe.dao.model,com.app.model"; an empty or null value
        // passes through unchanged, so no package is scanned for aliases then. The result is
        // written back into the shared properties object, so each run of this method adds the
        // prefix again.
        if (!StringUtil.isEmpty(mybatisConfigProperties.typeAliasesPackage)) {
            mybatisConfigProperties.typeAliasesPackage =
                    "com.jsmframe.dao.model," + mybatisConfigProperties.typeAliasesPackage;
        }
        sqlSessionFactoryBean.setTypeAliasesPackage(mybatisConfigProperties.typeAliasesPackage);
        // Same proxied call as in the transaction manager, so sessions route through the shared
        // source.
        sqlSessionFactoryBean.setDataSource(createDynamicDataSource());
        sqlSessionFactoryBean.setMapperLocations(resolveMapperLocations());
        sqlSessionFactoryBean.setPlugins(resolvePlugins());
        return sqlSessionFactoryBean;
    }

    @Bean(name = "dynamicDataSource")
    @ConditionalOnMissingBean(DynamicDataSource.class)
    public DynamicDataSource createDynamicDataSource() {
        logger.info("createDynamicDataSource");
        DynamicDataSource dynamicDataSource = new DynamicDataSource();
        Map<Object, Object> targetDataSources = new HashMap<Object, Object>();
        BasicDataSource master = createMasterBasicDataSource();
        BasicDataSource slave = createSlaveBasicDataSource();
        BasicDataSource defaultDs = createBasicDataSource();
        // With neither a default nor a master there is nothing to fall back on, so the bean is
        // null; a slave on its own is never enough.
        if (defaultDs == null && master == null) {
            logger.error("defaultDataSource and masterDataSource required at least one.");
            return null;
        }
        // Only logs; the actual substitution happens in the setDefaultTargetDataSource call below.
        if (defaultDs == null && master != null) {
            logger.info("user masterDataSource as defaultDataSource.");
        }

        // "master" and "slave" are the routing keys, set only for configured sections; a key with
        // no source goes to the default.
        if (master != null) {
            targetDataSources.put("master", master);
        }
        if (slave != null) {
            targetDataSources.put("slave", slave);
        }
        dynamicDataSource.setTargetDataSources(targetDataSources);
        // Example: only mysql.master set gives targets {master} with master as default; default
        // plus slave gives targets {slave} with the default pool as fallback.
        dynamicDataSource.setDefaultTargetDataSource(defaultDs != null ? defaultDs : master);

        return dynamicDataSource;
    }

    @Bean(name = "defaultDataSource")
    public BasicDataSource createBasicDataSource() {
        // A missing url marks the whole section as unconfigured; the null result is what
        // createDynamicDataSource tests for.
        if (mysqlProperties == null || mysqlProperties.url == null) {
            logger.warn("mysql.default not config.");
            return null;
        }
        logger.debug("createBasicDataSource url:{}", mysqlProperties.url);
        // Pool limits, validation query and test-on-borrow come straight from the section; the
        // master and slave methods fill the same settings from their own sections.
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(mysqlProperties.driverClassName);
        ds.setUrl(mysqlProperties.url);
        ds.setUsername(mysqlProperties.username);
        ds.setPassword(mysqlProperties.password);
        ds.setMaxActive(mysqlProperties.maxActive);
        ds.setMaxIdle(mysqlProperties.maxIdle);
        ds.setMinIdle(mysqlProperties.minIdle);
        ds.setValidationQuery(mysqlProperties.validationQuery);
        ds.setTestOnBorrow(mysqlProperties.testOnBorrow);
        return ds;
    }

    @Bean(name = "masterDataSource")
    public BasicDataSource createMasterBasicDataSource() {
        if (mysqlSlaveProperties == null || mysqlMasterProperties.url == null) {
            logger.warn("mysql.master not config.");
            return null;
        }
        logger.debug("createMasterBasicDataSource masterUrl:{}", mysqlMasterProperties.url);

        BasicDataSource master = new BasicDataSource();
        master.setDriverClassName(mysqlMasterProperties.driverClassName);
        master.setUrl(mysqlMasterProperties.url);
        master.setUsername(mysqlMasterProperties.username);
        master.setPassword(mysqlMasterProperties.password);
        master.setMaxActive(mysqlMasterProperties.maxActive);
        master.setMaxIdle(mysqlMasterProperties.maxIdle);
        master.setMinIdle(mysqlMasterProperties.minIdle);
        master.setValidationQuery(mysqlMasterProperties.validationQuery);
        master.setTestOnBorrow(mysqlMasterProperties.testOnBorrow);

        return master;
    }

    @Bean(name = "slaveDataSource")
    public BasicDataSource createSlaveBasicDataSource() {
        // A null slave only drops the slave routing key; it never stops the routing source from
        // being built.
        if (mysqlSlaveProperties == null || mysqlSlaveProperties.url == null) {
            logger.warn("mysql.slave not config.");
            return null;
        }

        logger.debug("createSlaveBasicDataSource slaveUrl:{}", mysqlSlaveProperties.url);
        BasicDataSource slave = new BasicDataSource();

        slave.setDriverClassName(mysqlSlaveProperties.driverClassName);
        slave.setUrl(mysqlSlaveProperties.url);
        slave.setUsername(mysqlSlaveProperties.username);
        slave.setPassword(mysqlSlaveProperties.password);

        slave.setMaxActive(mysqlSlaveProperties.maxActive);
        slave.setMaxIdle(mysqlSlaveProperties.maxIdle);
        slave.setMinIdle(mysqlSlaveProperties.minIdle);
        slave.setValidationQuery(mysqlSlaveProperties.validationQuery);
        slave.setTestOnBorrow(mysqlSlaveProperties.testOnBorrow);

        return slave;
    }

    /**
     * resolveMapperLocations
     * @return Resource
     */
    public Resource[] resolveMapperLocations() {
        logger.info("resolveMapperLocations :{}", mybatisConfigProperties.mapperLocations);
        ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
        List<String> mapperLocations = new ArrayList<String>();
        // The configured patterns come first and DbMapper.xml is always appended; mapperLocations
        // must be set, since Arrays.asList throws NullPointerException on a null array. The
        // classpath*: prefix searches every classpath root, jars included, and may match nothing.
        mapperLocations.addAll(Arrays.asList(mybatisConfigProperties.mapperLocations));
        mapperLocations.add("classpath*:/META-INF/mappers/DbMapper.xml");

        List<Resource> resources = new ArrayList<Resource>();
        for (String mapperLocation : mapperLocations) {
            try {
                Resource[] mappers = resourceResolver.getResources(mapperLocation);
                resources.addAll(Arrays.asList(mappers));
            } catch (IOException e) {
                logger.error("resolveMapperLocations error." + mapperLocation, e);
            }
        }
        // Example: one configured pattern matching two files plus one DbMapper.xml found gives an
        // array of three resources.
        return resources.toArray(new Resource[resources.size()]);
    }

    /**
     * @return 插件配置.
     */
    public Interceptor[] resolvePlugins() {
        logger.info("resolvePlugins dbDialect:{}", mybatisConfigProperties.pageDbDialect);

        List<Interceptor> list = new ArrayList<Interceptor>();

        //分页插件
        PageInterceptor pageInterceptor = new PageInterceptor();
        Properties properties = new Properties();
        // Properties rejects null values, so pageDbDialect must be set or this throws
        // NullPointerException before the plugin is built.
        properties.put("dbDialect", mybatisConfigProperties.pageDbDialect);
        pageInterceptor.setProperties(properties);
        list.add(pageInterceptor);

        // The returned array holds only the paging interceptor.
        return list.toArray(new Interceptor[list.size()]);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only logs; each bean method above does its own setup.
        logger.info("MybatisConfig afterPropertiesSet");
    }
}
