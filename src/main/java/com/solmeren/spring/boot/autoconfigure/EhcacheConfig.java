/*
 * Registers Ehcache beans: one cache manager built from the file named by the
 * ehcache.configLocation property, and two named caches, queryCache and queryCacheEternal, each
 * taken from that manager. Because the class is a @Configuration, the calls to
 * createEhCacheManagerFactoryBean inside the cache bean methods go through Spring's proxy and
 * reach the container's factory bean instead of building a fresh one each time, so both caches
 * share one manager.
 */
package com.solmeren.spring.boot.autoconfigure;

import com.jsmframe.utils.LogUtil;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.ehcache.EhCacheFactoryBean;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * ehcache配置.
 */
@Configuration
public class EhcacheConfig implements DisposableBean {

    protected Logger logger = LogUtil.log(this.getClass());
    /**
     * ehcache缓存配置文件.
     */
    @Value("${ehcache.configLocation}")
    private String configLocation;
    /**
     * ehcache缓存配置文件.
     */
    @Value("${ehcache.configLocation}")
    private String[] caches;

    /**
     * eh 缓存管理.
     * @return ehCacheManagerFactoryBean
     */
    @Bean(name = "defaultCacheManager")
    @ConditionalOnMissingBean(EhCacheManagerFactoryBean.class)
    public EhCacheManagerFactoryBean createEhCacheManagerFactoryBean() {
        logger.info("createEhCacheManagerFactoryBean configLocation:{} ", configLocation);
        EhCacheManagerFactoryBean ehCacheManagerFactoryBean
                = new EhCacheManagerFactoryBean();
        ResourcePatternResolver resourceResolver = new PathMatchingResourcePatternResolver();
        // getResource resolves exactly one location and accepts prefixes such as classpath: or
        // file:; the XML itself is read only when the container initializes the factory bean.
        ehCacheManagerFactoryBean.setConfigLocation(resourceResolver.getResource(configLocation));
        return ehCacheManagerFactoryBean;
    }

    /**
     * 创建cache缓存池.
     * @return queryCache
     */
    @Bean(name = "queryCache")
    public EhCacheFactoryBean createEhCacheFactoryBeanForQueryCache() {
        logger.info("createEhCacheFactoryBeanForQueryCache.");
        EhCacheFactoryBean ehCacheFactoryBean = new EhCacheFactoryBean();
        // If the manager's XML defines no cache with this name, EhCacheFactoryBean builds one from
        // its own default settings, so the name must match the XML for its expiry rules to apply.
        ehCacheFactoryBean.setCacheName("queryCache");
        ehCacheFactoryBean.setCacheManager(createEhCacheManagerFactoryBean().getObject());
        return ehCacheFactoryBean;
    }

    /**
     * 创建永不过期的cache缓存池.
     * @return queryCacheEternal
     */
    @Bean(name = "queryCacheEternal")
    public EhCacheFactoryBean createEhCacheFactoryBeanForQueryCacheEternal() {
        logger.info("createEhCacheFactoryBeanForQueryCacheEternal.");
        EhCacheFactoryBean ehCacheFactoryBean = new EhCacheFactoryBean();
        ehCacheFactoryBean.setCacheName("queryCacheEternal");
        ehCacheFactoryBean.setCacheManager(createEhCacheManagerFactoryBean().getObject());
        return ehCacheFactoryBean;
    }

    /**
     * Nothing is released here; the cache manager factory bean shuts its manager down in its own
     * destroy.
     */
    @Override
    public void destroy() throws Exception {

    }
}
