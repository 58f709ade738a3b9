// Stand-in for the Umeng social SDK's Sina Weibo sign-on handler (com.umeng.socialize.sso.SinaSsoHandler), not
// the SDK: sign-on is not rebuilt; the object is only held by SocializeConfig.
package com.umeng.socialize.sso;

public class SinaSsoHandler {
}
