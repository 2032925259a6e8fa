/*
 * Global gateway filter, registered as a Spring bean, that runs on every routed request.
 */
package cn.elnorix.gateway;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class AccessFilter implements GlobalFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Passes the exchange on unchanged, so no request is blocked or altered here.
        return chain.filter(exchange);
    }
}
