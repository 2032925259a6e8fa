/*
 * Answers requests for the site root by redirecting to the sign-on page under the path set in
 * myapps.siteid.
 */
package cn.elnorix.gateway;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/")
public class GatewayController {

    @Value("${myapps.siteid}")
    private String siteId;

    @GetMapping("/")
    public String doIndexPage() throws Exception {
        // No slash is added between the parts, so a siteId of "/app" redirects to "/app/signon".
        return "redirect:" + siteId + "/signon";
    }
}
