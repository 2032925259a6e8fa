/*
 * Declares a Spring configuration class that defines no beans and only holds a logger.
 */
package cn.elnorix.gateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MultipartConfig {

    private static Logger log = LoggerFactory.getLogger(MultipartConfig.class);
}
