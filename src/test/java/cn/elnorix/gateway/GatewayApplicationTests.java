/*
 * End-to-end tests that start the gateway on a random port and check its redirect responses
 * through WebTestClient. The access-token secret is pinned to test-secret so that tokens signed in
 * the tests verify. The redirect filter factory is also applied directly to a mock exchange to
 * check how relative URL templates are resolved.
 */
package cn.elnorix.gateway;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.web.reactive.server.WebTestClient;
import reactor.core.publisher.Mono;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "myapps.access-token-secret=test-secret")
class GatewayApplicationTests {

    @Autowired
    private WebTestClient client;

    @Autowired
    private CustomRedirectToGatewayFilterFactory redirectTo;

    @Value("${myapps.siteid}")
    private String siteId;

    @Test
    void indexRedirectsToSignon() {
        // Location must be the configured site id followed by /signon, so the assertion reads
        // myapps.siteid instead of a fixed value.
        client.get().uri("/").exchange()
                .expectStatus().is3xxRedirection()
                .expectHeader().valueEquals("Location", siteId + "/signon");
    }

    @Test
    void uploadsRedirectsToCdnWithoutToken() {
        // No accessToken is sent, so this path must redirect without authentication.
        client.get().uri("/uploads/2026/a.png").exchange()
                .expectStatus().isFound()
                .expectHeader().valueEquals("Location", "https://cdn.example.com/uploads/2026/a.png");
    }

    @Test
    void filesNeedsJwtAndFillsTemplateFromQuery() {
        // Signed with the same secret as the pinned property, so this is the only token here
        // expected to pass.
        String token = JWT.create().withSubject("user").sign(Algorithm.HMAC256("test-secret"));
        client.get().uri("/files?file=/uploads/x.png").exchange()
                .expectStatus().isUnauthorized();
        client.get().uri("/files?file=/uploads/x.png").header("accessToken", "not-a-jwt").exchange()
                .expectStatus().isUnauthorized();
        // Well-formed but signed with another key, so only a signature check can reject it.
        String forged = JWT.create().withSubject("user").sign(Algorithm.HMAC256("other-secret"));
        client.get().uri("/files?file=/uploads/x.png").header("accessToken", forged).exchange()
                .expectStatus().isUnauthorized();
        // The file value /uploads/x.png yields bucket path x.png, so the /uploads prefix is
        // dropped.
        client.get().uri("/files?file=/uploads/x.png").header("accessToken", token).exchange()
                .expectStatus().isFound()
                .expectHeader().valueEquals("Location", "https://bucket.obs.example.com/x.png");
        // The token is also accepted as a cookie, and docs/y.pdf has no prefix, so it is appended
        // unchanged.
        client.get().uri("/files?file=docs/y.pdf").cookie("accessToken", token).exchange()
                .expectStatus().isFound()
                .expectHeader().valueEquals("Location", "https://bucket.obs.example.com/docs/y.pdf");
        // A bare /uploads still redirects; its Location is not asserted.
        client.get().uri("/files?file=/uploads").header("accessToken", token).exchange()
                .expectStatus().isFound();
    }

    @Test
    void relativeTemplateRedirectsOnTheRequestsHost() {
        // Built without the running server, so localhost:8080 is the host a relative template must
        // resolve against.
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("http://localhost:8080/guide"));
        redirectTo.apply(c -> {
            c.setStatus("302");
            // The placeholder takes the request path without its leading slash: /guide becomes
            // guide, giving /docs/guide.
            c.setUrl("/docs/{cdn-upload-path}");
        }).filter(exchange, e -> Mono.empty()).block();
        assertEquals("http://localhost:8080/docs/guide", exchange.getResponse().getHeaders().getFirst("Location"));
    }

    @Test
    void helpIsPlainRedirectWithGivenStatus() {
        // Expects 301, unlike the 302 asserted for /uploads and /files.
        client.get().uri("/help").exchange()
                .expectStatus().isEqualTo(HttpStatus.MOVED_PERMANENTLY)
                .expectHeader().valueEquals("Location", "https://www.example.com/help");
    }
}
