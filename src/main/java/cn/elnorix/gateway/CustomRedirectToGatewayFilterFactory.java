/*
 * Builds a Spring Cloud Gateway redirect filter whose target URL may be a URI template filled in
 * from each request. URLs without "{" go straight to the parent factory's fixed redirect.
 * Otherwise each request first needs a JWT in the accessToken header or cookie, unless the
 * template uses {cdn-upload-path}. Query parameters and the decoded request path then fill the
 * template. Relative results are resolved against the request URI and passed to the parent's
 * redirect filter, while absolute ones get the status and Location header set directly.
 */
package cn.elnorix.gateway;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.factory.RedirectToGatewayFilterFactory;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.UriTemplate;

import reactor.core.publisher.Mono;

@Component
public class CustomRedirectToGatewayFilterFactory extends RedirectToGatewayFilterFactory {
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String  ADMIN_TOKEN = "adminToken";
    /**
     * Shared by every filter this factory creates, keyed by the configured URL string.
     */
    private static final Map<String, UriTemplate> urlTemplateContainer = new ConcurrentHashMap<>();

    /**
     * HMAC256 secret used by isAllowedAccess to verify the access token's signature.
     */
    @Value("${myapps.access-token-secret}")
    private String accessTokenSecret;

    @Override
    public GatewayFilter apply(Config config) {
        if (!StringUtils.hasLength(config.getUrl())){
            throw new IllegalArgumentException("CustomRedirectTo路由-url模板参数不正确");
        }
        // Without placeholders nothing varies per request, so the parent's plain redirect is
        // enough.
        if (!config.getUrl().contains("{")) {
        	return super.apply(config.getStatus(), config.getUrl());
        } 
        
        GatewayFilter selectedFilter = new GatewayFilter() {
			@Override
			public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
				String directlyPathVariable = "cdn-upload-path";
				// Failing requests get 401 with an empty body, except when the template contains
				// {cdn-upload-path}, which skips the token check entirely.
				if (!isAllowedAccess(exchange) && !(StringUtils.hasLength(config.getUrl()) && config.getUrl().contains(String.format("{%s}", directlyPathVariable)))) {
		              final HttpStatus httpStatus = HttpStatus.UNAUTHORIZED;
		              ServerWebExchangeUtils.setResponseStatus(exchange, httpStatus);
		              final ServerHttpResponse httpResponse = exchange.getResponse();
		              return httpResponse.setComplete();
		         } 
				
				// Uses a template from the shared map when present, otherwise parses the
				// configured URL for this request.
				UriTemplate uriTemplate = urlTemplateContainer.get(config.getUrl());
				if (uriTemplate == null) {
					uriTemplate = new UriTemplate(config.getUrl());
				} 
				final ServerHttpRequest httpRequest = exchange.getRequest();
				Map<String, String> params = new HashMap<>();
				if (!CollectionUtils.isEmpty(httpRequest.getQueryParams())) {
					for (String key : httpRequest.getQueryParams().keySet()) {
						 // Only the first non-empty value of each query key is used, and keys
						 // whose values are all empty are left out of the parameters.
						 Optional<String> matchedRequestValueOptional = httpRequest.getQueryParams().get(key).stream().filter(candidate->  StringUtils.hasLength(candidate)).findFirst();
						 if (!matchedRequestValueOptional.isPresent()) {
							 continue;
						 }
						 String value = matchedRequestValueOptional.get();
						 
						 // Strips the 9-character "/uploads/" prefix for URLs containing ".obs.",
						 // so "/uploads/a/b.png" becomes "a/b.png".
						 if (StringUtils.hasLength(value) && !value.startsWith("http") && value.startsWith("/uploads/") && config.getUrl().contains(".obs.")) {
							 value = value.substring(9);
						 }
						 params.put(key, value);
					}
				}
				
				// 取到/xxxx/yyyy这段部分
				 if (httpRequest.getPath() != null) {
				 	// Decodes the path and drops one leading slash, so "/img/x%20y.png" becomes
				 	// "img/x y.png". Being put last, it overrides any query parameter named
				 	// cdn-upload-path.
				 	String rootPath = URLDecoder.decode(httpRequest.getPath().value());
					if (rootPath.startsWith("/")) 
						rootPath = rootPath.substring(1);
					
					params.put(directlyPathVariable, rootPath);
				 }
				 
				URI redirectUri = uriTemplate.expand(params);
				if (redirectUri.toString().startsWith("/")) {
					String absoluteRedirectUrl = httpRequest.getURI().resolve(redirectUri).toString();
					return CustomRedirectToGatewayFilterFactory.super.apply(config.getStatus(), absoluteRedirectUrl).filter(exchange, chain);
				} 
				
				// The configured status must be numeric, or parseInt throws. An already committed
				// response is left as it is.
				if (!exchange.getResponse().isCommitted()) {
		              final HttpStatus httpStatus = HttpStatus.valueOf(Integer.parseInt(config.getStatus()));
		              ServerWebExchangeUtils.setResponseStatus(exchange, httpStatus);
		              final ServerHttpResponse response = exchange.getResponse();
		              response.getHeaders().set(HttpHeaders.LOCATION, redirectUri.toString());
		              return response.setComplete();
		         }
				 return Mono.empty();
			}
        };

        return selectedFilter;
    }

    /**
     * Allows access when the request carries an access token that is a JWT
     * signed (HMAC256) with myapps.access-token-secret.
     */
    public boolean isAllowedAccess(ServerWebExchange exchange) {
		try{
            final ServerHttpRequest httpRequest = exchange.getRequest();
            String access_token = extractFromRequest(httpRequest, ACCESS_TOKEN);
         	if (!StringUtils.hasLength(access_token)) {
         		return false;
         	}
         	try {
	         	// Any verification failure, including a bad signature or a malformed token, is
	         	// printed and denies access.
	         	JWT.require(Algorithm.HMAC256(accessTokenSecret)).build().verify(access_token);
         	} catch(Exception ex) {
         		ex.printStackTrace();
         		return false;
         	}
            return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	
	}
    
	/**
	 * A header takes precedence over a cookie of the same name, and only the first value counts.
	 * Returns null when neither is present.
	 */
	private static String extractFromRequest(ServerHttpRequest httpRequest, String key) {
        String accessToken = null;
        if(httpRequest.getHeaders().get(key) != null){
            accessToken = httpRequest.getHeaders().get(key).get(0);

        }else if(httpRequest.getCookies().get(key) != null && httpRequest.getCookies().get(key).size() > 0){
            accessToken = httpRequest.getCookies().get(key).get(0).getValue();

        }

        return accessToken;
    } 
}
