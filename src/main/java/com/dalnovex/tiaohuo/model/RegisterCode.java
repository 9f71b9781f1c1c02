/*
 * Holds the captcha id, exponent, modulus and session id that arrive together in one flat JSON
 * object. The inherited type reports whether that object could be parsed.
 */
package com.dalnovex.tiaohuo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCode extends Base {

	private static final long serialVersionUID = 1L;
	//验证码id
	private String captchaId;
    //指数
    private String exponent;
    //模数
    private String modulus;
    //session值
    private String sessionId;

    public String getCaptchaId() {
        return captchaId;
    }

    public void setCaptchaId(String captchaId) {
        this.captchaId = captchaId;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Type becomes "success" whenever the text is valid JSON, even if none of the four keys is
     * present, in which case their fields stay null. Only a JSONException sets "error". The
     * session id is read from the key "jsessionid".
     */
    public static RegisterCode parse(String json) {
        RegisterCode status = new RegisterCode();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("captchaId"))
                status.setCaptchaId(jsonObject.getString("captchaId"));
            if (jsonObject.has("exponent"))
                status.setExponent(jsonObject.getString("exponent"));
            if (jsonObject.has("modulus"))
                status.setModulus(jsonObject.getString("modulus"));
            if (jsonObject.has("jsessionid"))
                status.setSessionId(jsonObject.getString("jsessionid"));
            status.setType("success");
        } catch (JSONException e) {
            e.printStackTrace();
            status.setType("error");
        }
        return status;
    }
}
