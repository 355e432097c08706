/*
 * Registers a mapper scanner that turns the interfaces under com.jsmframe.dao.mapper into MyBatis
 * mapper beans backed by the sqlSessionFactory bean.
 */
package com.solmeren.spring.boot.autoconfigure;

import com.jsmframe.utils.LogUtil;

import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * MybatisMapperConfig.
 */
@Configuration
public class MybatisMapperConfig implements InitializingBean {

    private static Logger logger = LogUtil.log(MybatisMapperConfig.class);

    /**
     * Matches when mybatis.basePackage is absent or set to anything other than false; its value is
     * not read, since the package below is fixed.
     */
    @Bean
    @ConditionalOnMissingBean(MapperScannerConfigurer.class)
    @ConditionalOnProperty(prefix = "mybatis", name = "basePackage", matchIfMissing = true)
    public MapperScannerConfigurer createMapperScannerConfigurer() {
        MapperScannerConfigurer mapperScannerConfigurer = new MapperScannerConfigurer();
        mapperScannerConfigurer.setBasePackage("com.jsmframe.dao.mapper");
        // Referring by name lets the scanner, a bean registry post-processor, defer the factory
        // lookup instead of forcing the session factory to be created early.
        mapperScannerConfigurer.setSqlSessionFactoryBeanName("sqlSessionFactory");
        return mapperScannerConfigurer;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        logger.info("MybatisMapperConfig afterPropertiesSet");
    }

}
