// Stand-in for the client of the product's account server (sign-in, token refresh, user info, password reset,
// VIP and extract checks, browser licence key), which cannot be reached from here. It answers as a local
// sign-in service: the session is the login token that the program keeps in its settings (ConfigUtil), as the
// real client would send it. The browser licence key is always refused.
package com.obdavex.client.client;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.model.FindPasswordRequest;
import com.obdavex.client.model.UserInfo;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.component.Result;
import lombok.extern.slf4j.Slf4j;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户服务（本地登录服务）
 */
@Slf4j
public class UserServiceClient {

    public static final UserServiceClient INSTANCE = new UserServiceClient();

    /** 用户名 → 发出的验证码 */
    private final Map<String, String> verCodes = new ConcurrentHashMap<>();
    private volatile boolean vip;
    private volatile boolean canExtract;

    private UserServiceClient() {
    }

    /**
     * 获取浏览器密钥：授权服务器拒绝，总是失败
     */
    public String huoquliulanqimiyao() throws IOException {
        throw new IOException("授权服务器拒绝提供浏览器密钥");
    }

    public Result<AuthenticationResponse> login(String username, String password) {
        if (StrUtil.isBlank(username) || StrUtil.isBlank(password)) {
            return fail(400, "用户名或密码错误");
        }
        return ok(newToken());
    }

    public Result<AuthenticationResponse> refreshToken() {
        if (!ConfigUtil.getInstance().isLogin()) {
            return fail(403, "登录信息已失效");
        }
        return ok(newToken());
    }

    public Result<UserInfo> getUserInfo() {
        ConfigUtil config = ConfigUtil.getInstance();
        if (!config.isLogin()) {
            return fail(403, "登录信息已失效");
        }
        UserInfo info = new UserInfo();
        String saved = config.getUserInfo();
        info.setUsername(JSONUtil.isTypeJSONObject(saved) ? JSONUtil.parseObj(saved).getStr("username") : null);
        info.setUserLevel(vip ? 1 : 0);
        info.setTodayScore(0);
        info.setShareScore(0);
        return ok(info);
    }

    public void logout() {
        log.info("已退出登录");
    }

    /**
     * 发出验证码；本地服务没有邮件/短信，验证码写在日志里
     */
    public Result<Void> sendVerCode(String username, String purpose) {
        if (StrUtil.isBlank(username)) {
            return fail(400, "请填写用户名");
        }
        String code = RandomUtil.randomNumbers(6);
        verCodes.put(username.trim(), code);
        log.info("{} 的验证码（{}）：{}", username.trim(), purpose, code);
        return ok(null);
    }

    public Result<AuthenticationResponse> findBackPassword(FindPasswordRequest request) {
        String username = StrUtil.trim(request.getUsername());
        String code = username == null ? null : verCodes.get(username);
        if (code == null || !code.equals(StrUtil.trim(request.getVerCode()))) {
            return fail(400, "验证码错误");
        }
        if (StrUtil.isBlank(request.getNewPassword())) {
            return fail(400, "新密码不能为空");
        }
        verCodes.remove(username);
        return ok(newToken());
    }

    public void clearLoginCache() {
        log.info("登录缓存已清除");
    }

    /**
     * 未付费：false，除非测试自己调用 setVip
     */
    public boolean isVip() {
        return vip;
    }

    /**
     * 未付费：data=false，除非测试自己调用 setCanExtract
     */
    public Result<Boolean> checkIfCanExtract() {
        return ok(canExtract);
    }

    /** 只供测试 */
    public void setVip(boolean vip) {
        this.vip = vip;
    }

    /** 只供测试 */
    public void setCanExtract(boolean canExtract) {
        this.canExtract = canExtract;
    }

    private static AuthenticationResponse newToken() {
        AuthenticationResponse response = new AuthenticationResponse();
        response.setToken(IdUtil.fastSimpleUUID());
        return response;
    }

    private static <T> Result<T> ok(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    private static <T> Result<T> fail(int code, String message) {
        Result<T> result = new Result<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
