/*
 * Connects a game's channel interface to a third-party SDK reached through ElManager, and adds the
 * platform's own HTTP calls. init registers the SDK callbacks. A successful SDK login then
 * triggers a token check with toVerify and then reportLogin, whose response fills the session ids,
 * is passed to the game callback and is saved locally. pay stores price, name and reserved params
 * in shared preferences under the game order id. It then asks the platform for an order and reads
 * those values back by the returned cpOrderNo to start the SDK payment. Role reports update the
 * cached role fields that payments use and also post role data to the platform.
 */
package com.bravitor.channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.el.sdk.bean.CpuserDao;
import com.el.sdk.bean.SDKpayBean;
import com.el.sdk.bean.SdkRoleBean;
import com.el.sdk.httputils.OkHttpUtil;
import com.el.sdk.interfaces.SDKDockingInterface;
import com.el.sdk.mainchl.SDKManagementImpl;
import com.el.sdk.management.ElManager;
import com.el.sdk.schl.ElangManagement;
import com.bravitor.common.ChannelModel;
import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdTool;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.net.ErrorCode;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.common.util.security.MD5Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance is shared through getInstance. Its fields carry session state from the SDK
 * callbacks into the later HTTP callbacks and payment calls.
 */
public class Juyou implements ChannelModel {
	/**
	 * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
	 * ensures only one is created.
	 */
	private static final class JuyouHolder {
		private static final Juyou INSTANCE = new Juyou();
	}

	public static Juyou getInstance() {
		return JuyouHolder.INSTANCE;
	}

	/**
	 * The game callback, app id and open key are set by init and are read by every later login,
	 * signing and reporting step.
	 */
	private YdCallBack mYdCallBack;
	private String ydAppId;
	private String ydOpenKey;
	/**
	 * ydUid stays empty until reportLogin succeeds. ydOpenId and ydUserName are first set from the
	 * SDK login and then overwritten by the report-login response.
	 */
	private String ydUid = "";
	private String ydUserName = "";
	private String ydOpenId = "";
	/**
	 * 渠道商所需参数
	 */
	private String extInfo = "";
	/**
	 * Set only in sdk_initOnSuccess. login is ignored until then.
	 */
	private boolean isInit = false;

	/**
	 * The role fields start as "123" and change only when submitUserInfor parses a report with a
	 * recognised type. payChannel sends whatever they hold at that moment.
	 */
	private String roleId = "123";
	private String roleName = "123";
	private String roleLevel = "123";
	private String serverId = "123";
	private String serverName = "123";
	private String vip = "123";
	private String partyName = "123";

	private Juyou() {
	}

	@Override
	public void attachBaseContext(Application app, Context base) {
		// MultiDex must be installed in attachBaseContext, before any class from a secondary dex
		// is loaded.
		MultiDex.install(app);
	}

	@Override
	public void appOnCreate(Application app) {
		// The HTTP client is initialised once at application creation, ahead of SDK init.
		OkHttpUtil.init();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void init(final Activity activity, String appId, String openKey,
			YdCallBack ydCallBack) {
		// Id, key and callback are stored before SDKinit because the SDK callbacks below use them
		// at once.
		this.ydAppId = appId;
		this.ydOpenKey = openKey;
		this.mYdCallBack = ydCallBack;
		// extInfo is later parsed as JSON by getExtInfo, which adds uid and channelId to it.
		extInfo = PackageUtils.buildExt();
		// 设备激活
		YdTool.getInstance().deviceActive(appId, openKey);
		// Call order here is onCreate, then SDKinit, then onStart.
		ElManager.getInstance().onCreate(activity);
		ElManager.getInstance().SDKinit(activity, true,
				new SDKDockingInterface() {
					@Override
					public void sdk_initOnSuccess(int sdkcode) {
						// isInit is set before notifying the game, so a login started from inside
						// onInitResult passes the check.
						isInit = true;
						mYdCallBack.onInitResult(1, "init success");
					}

					@Override
					public void sdk_loginOnSuccess(CpuserDao udao) {
						// The SDK's uid becomes ydOpenId, and its token is sent to the platform
						// for verification before the game hears of the login.
						ydOpenId = udao.getUid();
						ydUserName = udao.getUname();
						toVerify(activity, udao.getToken());
					}

					@Override
					public void sdk_payOnsuccess(int sdkcode, String orderid,
												 String money) {

					}

					@Override
					public void sdk_releOnsuccess(int sdkcode) {

					}

					@Override
					public void sdk_loginoutOnsuccess(int sdkcode) {
						// One SDK logout produces both onLogout and onSwitchAccount on the game
						// callback.
						mYdCallBack.onLogout();
						mYdCallBack.onSwitchAccount();
					}
				});
		ElManager.getInstance().onStart(activity);
	}

	@Override
	public void login(Activity activity) {
		// Before init succeeds, login only logs. The game gets no onLoginResult for this case.
		if (!isInit) {
			Log.d("YD", "juyou login not init");
			return;
		}
		ElangManagement.getInstace().SDKLogin(activity);
	}

	/**
	 * Posts the SDK token to ACTION_VERIFY. On statusCode success it continues to reportLogin.
	 * Otherwise, including parse errors and transport failures, it reports onLoginResult(0, ...).
	 */
	private void toVerify(final Activity activity, String token) {
		Map<String, Object> params = new HashMap<>();
		// 先url编码再post
		params.put("token", token.replaceAll("\\+", "%2B"));
		Log.d("YD", "juyou verify content keys:" + params.keySet());
		HttpUrlConnectionUtil.postWithUrlEncodeInBody(
				YdConfigUtil.getStringValueInConfig("ACTION_VERIFY"), params,
				new HttpResponseListener() {

					@Override
					public void onSuccess(String result) {
						Log.d("YD", "juyou verify request is success " + result);
						try {
							JSONObject obj = new JSONObject(result);
							int statusCode = obj.getInt("statusCode");
							if (statusCode == ErrorCode.SUCCESS_CODE) {
								// 上报登录
								reportLogin(activity);
							} else {
								mYdCallBack.onLoginResult(0, "登陆失败: " + obj.optString("content"));
							}
						} catch (Exception e) {
							Log.e("YD", "juyou verify exception", e);
							mYdCallBack.onLoginResult(0, "登陆失败: " + e.getMessage());
						}

					}

					@Override
					public void onFail(int errorcode, String msg) {
						Log.e("YD", String.format(
								"juyou verify request fail(%s - %s)", errorcode,
								msg));
						mYdCallBack.onLoginResult(0, "登陆失败: " + msg);
					}
				});
	}

	/**
	 * Saves the values the payment step needs under the game's orderId, then requests a platform
	 * order. The values are read back when the response returns that id as cpOrderNo.
	 */
	@Override
	public void pay(final Activity activity, String appId, String openKey,
			final String orderId, final String cpProductName,
			final String cpUserId, final String cpProductId, final int cpPrice,
			final String userpara, final String cpCallBackUrl) {
		JSONObject jsonContent = new JSONObject();
		try {
			// 第三方回传参数
			jsonContent.put("price", cpPrice);
			jsonContent.put("orderName", cpProductName);
			jsonContent.put("reservedParams", userpara);
		} catch (JSONException e) {
			// If this fails, the stored JSON lacks fields. The later getInt("price") then throws
			// in the order response handler, and payment does not start.
			Log.e("YD", "juyou pay exception", e);
		}
		String content = jsonContent.toString();
		SharedPreferencesUtil.setStringValue(orderId, content);
		getPayOrderId(activity, orderId, cpProductName, cpProductId, cpPrice,
				userpara, cpCallBackUrl);

	}

	/**
	 * Builds the order request. amount is the price in fen as a string, so 600 is sent as "600".
	 * uid and openUserId come from the last successful reportLogin.
	 */
	private void getPayOrderId(final Activity activity, String orderId,
			String cpProductName, String cpProductId, final int cpPrice,
			final String reParams, final String cpCallBackUrl) {
		JSONObject jsonContent = new JSONObject();
		try {
			// 第三方订单号；由自己生成；充值使用
			jsonContent.put("orderNo", orderId);
			// 平台用户ID，上报登录中返回
			jsonContent.put("openUserId", ydOpenId);
			// 用户昵称；可以使用登录返回用户名
			jsonContent.put("nickName", ydUserName);
			// 产品ID，由自己生成。如：1000元宝
			jsonContent.put("productNo", cpProductId);
			// 应用编号；打包使用的appcode
			jsonContent.put("appCode",
					YdConfigUtil.getStringValueInConfig("APPID"));
			// 充值金额,单位为：分。
			jsonContent.put("amount", cpPrice + "");
			// 项目渠道商标识
			jsonContent.put("simpleCode",
					YdConfigUtil.getStringValueInConfig("CHANNEL"));
			// 服务器回调地址
			jsonContent.put("callbackUrl", cpCallBackUrl);
			// 平台用户id，上报登录中返回
			jsonContent.put("uid", ydUid);
			// 预留字段
			jsonContent.put("reservedParams", reParams);
			jsonContent.put("productName", cpProductName);
			// extInfo inside the order JSON is always the literal "1". It is separate from the ext
			// parameter built by getExtInfo.
			jsonContent.put("extInfo", "1");

			// 附加上报过的角色信息
			String roleInfoStr = SharedPreferencesUtil
					.getStringValue("role_info", "");
			// role_info is written by onEventCreateRole. Each role key is copied only if present.
			// If zoneid is not an integer, getInt throws, the remaining role keys are skipped, and
			// the order is still posted with what was added.
			if (!TextUtils.isEmpty(roleInfoStr)) {
				JSONObject contentObj = new JSONObject(roleInfoStr);

				if (contentObj.has("zoneid")) {
					jsonContent.put("zoneId", contentObj.getInt("zoneid"));
					Log.d("YD", "juyou pay submitOrder zoneId:"
							+ contentObj.getInt("zoneid"));
				}
				if (contentObj.has("roleid")) {
					jsonContent.put("roleId", contentObj.getString("roleid"));
					Log.d("YD", "juyou pay submitOrder roleId:"
							+ contentObj.getString("roleid"));
				}

				if (contentObj.has("zonename")) {
					jsonContent.put("zoneName",
							contentObj.getString("zonename"));
					Log.d("YD", "juyou pay submitOrder zoneName:"
							+ contentObj.getString("zonename"));
				}
				if (contentObj.has("rolename")) {
					jsonContent
							.put("roleName", contentObj.getString("rolename"));
					Log.d("YD", "juyou pay submitOrder roleName:"
							+ contentObj.getString("rolename"));
				}
			}
		} catch (JSONException e) {
			Log.e("YD", "juyou pay order exception", e);
		}
		// The sign covers the raw content and ext strings, while the posted json and ext are
		// URL-encoded and appID is sent as is.
		String ext = getExtInfo();
		String content = jsonContent.toString();
		Map<String, Object> params = new HashMap<>();
		params.put("appID", this.ydAppId);
		params.put("json", ObjectUtil.urlEncode(content));
		params.put("ext", ObjectUtil.urlEncode(ext));
		params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(ydAppId,
				content, ext, ydOpenKey)));
		HttpUrlConnectionUtil.postWithUrlEncodeInBody(
				YdConfigUtil.getStringValueInConfig("ACTION_GET_ORDER"),
				params, new HttpResponseListener() {

					@Override
					public void onSuccess(String result) {
						Log.d("YD", "juyou pay order request is success "
								+ result);
						try {
							JSONObject obj = new JSONObject(result);
							int statusCode = obj.getInt("statusCode");
							// A non-success statusCode ends here with no callback or toast. Only a
							// transport failure shows the toast below.
							if (statusCode == ErrorCode.SUCCESS_CODE) {
								// 成功获取订单
								JSONObject contentObj = obj
										.getJSONObject("content");
								String orderId = contentObj.getString("orderNo");
								String notifyUrl = contentObj
										.getString("notifyUrl");
								// 获取支付所需参数信息
								String payContent = SharedPreferencesUtil
										.getStringValue(
												contentObj
														.getString("cpOrderNo"),
												"");
								JSONObject payObj = new JSONObject(payContent);
								int price = payObj.getInt("price");
								String orderName = payObj
										.getString("orderName");
								String reservedParams = payObj
										.getString("reservedParams");

								// orderId here is the platform's orderNo from the response, not
								// the game's order id.
								payChannel(activity, orderId, notifyUrl, price,
										reservedParams, orderName);
							}
						} catch (Exception e) {
							Log.e("YD",
									"juyou pay order request success parse exception",
									e);
						}
					}

					@Override
					public void onFail(int errorcode, String msg) {
						Log.e("YD", String.format(
								"juyou pay order request fail(%s - %s)",
								errorcode, msg));
						Toast.makeText(
								activity,
								"下单异常 错误码:" + errorcode + "  错误信息:" + msg,
								Toast.LENGTH_LONG).show();
					}
				});

	}

	/**
	 * Fills the SDK payment bean from the platform order and the cached role fields, then hands it
	 * to SDKpay.
	 */
	private void payChannel(Activity activity, String orderId, String url,
			int cpPrice, String reservedParams, String cpProductName) {
		SDKpayBean bean = new SDKpayBean();
		bean.setServer_id(serverId);
		// 分转换为元
		bean.setMoney(cpPrice / 100.0 + "");
		bean.setSname(serverName);
		bean.setRole_id(roleId);
		bean.setRole_name(roleName);
		bean.setProduct_dest(cpProductName);
		// Product id and quantity are fixed at "1005" and "1" whatever was bought.
		bean.setProduct_id("1005");
		bean.setProduct_name(cpProductName);
		bean.setProduct_num("1");
		bean.setCp_order_no(orderId); // 获取到订单号后去请求渠道的支付
		bean.setRole_level(roleLevel);
		bean.setVip_level(vip);
		bean.setCp_ext(reservedParams);
		// 参数说明：
		// param activity 上下文对象
		// param bean 支付参数
		ElManager.getInstance().SDKpay(activity, bean);
	}

	/**
	 * Reports the login to the platform and, on success, replaces the session ids with the
	 * response values.
	 */
	private void reportLogin(final Activity activity) {
		Map<String, Object> params = new HashMap<>();
		try {
			params.put("appID", this.ydAppId);
			params.put("ext", getExtInfo());
			params.put("nickName", ObjectUtil.urlEncode(ydUserName));
			params.put("simpleCode",
					YdConfigUtil.getStringValueInConfig("CHANNEL"));
			params.put("openUserId", ydOpenId);
			params.put("channelId",
					YdConfigUtil.getStringValueInConfig("CHANNEL"));
			// The sign is computed over the map while nickName holds its first encoding and before
			// "sign" is added. The next lines then encode nickName a second time for sending.
			String sign = ObjectUtil.urlEncode(SignUtils.getSign16(
					PackageUtils.mapToString(params), ydOpenKey));
			String neckname = ObjectUtil.urlEncode(params.get("nickName")
					.toString());// 转换编码
			params.put("nickName", neckname);
			params.put("sign", sign);
		} catch (Exception e) {
			Log.e("YD", "juyou report login exception", e);
		}

		HttpUrlConnectionUtil.postWithUrlEncodeInBody(
				YdConfigUtil.getStringValueInConfig("ACTION_REPORT_LOGIN"),
				params, new HttpResponseListener() {

					@Override
					public void onSuccess(String result) {
						Log.d("YD", "juyou report login request is success "
								+ result);
						try {
							JSONObject obj = new JSONObject(result);
							int statusCode = obj.getInt("statusCode");
							if (statusCode == ErrorCode.SUCCESS_CODE) {
								// 把用户信息回传
								JSONObject contentObj = obj
										.getJSONObject("content");
								// These values replace the SDK-derived ids and are used by later
								// orders and role reports. If any of the getString calls below
								// finds a key missing, it throws. That exception is only logged,
								// and the game receives no login result.
								ydUid = contentObj.getString("uid");
								ydUserName = contentObj.getString("userName");
								ydOpenId = contentObj.getString("openId");
								String authState = contentObj
										.getString("authState");
								String age = contentObj.getString("age");
								String birthday = contentObj
										.getString("birthday");
								String token = contentObj.getString("token");

								// The JSON for the game carries userName under "key" and the
								// configured CHANNEL as channelId.
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("uid", ydUid);
									jsonObject.put("key", ydUserName);
									jsonObject.put("openId", ydOpenId);
									jsonObject.put("authState", authState);
									jsonObject.put("birthday", birthday);
									jsonObject.put("age", age);
									jsonObject.put("token", token);
									jsonObject.put("channelId",
											getChannelInfo(activity));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// The game is notified before the account is saved locally.
								mYdCallBack.onLoginResult(1,
										jsonObject.toString());
								// 保存用户信息
								saveUserInfoInLogin(activity, contentObj);
							} else {
								mYdCallBack.onLoginResult(0, "登陆失败: " + obj.optString("content"));
							}
						} catch (Exception e) {
							Log.e("YD",
									"juyou report login success parse exception",
									e);
						}
					}

					@Override
					public void onFail(int errorcode, String msg) {
						Log.e("YD", String.format(
								"juyou report login request fail(%s - %s)",
								errorcode, msg));
						mYdCallBack.onLoginResult(0, "登陆失败: " + msg);
					}
				});
	}

	/**
	 * 用户数据上传
	 * 
	 * @param userExtraData
	 *            Json格式的用户数据
	 *            {"roleid":"user1_001","rolename":"ssss","rolelevel":"33",
	 *            "zoneid"
	 *            :11,"zonename":"测试一区","balance":"0","vip":"4","partyname"
	 *            :"partyname",
	 *            "rolelevelmtime":1369578770,"rolecreatetime":1368114100,
	 *            "type":1
	 *            ,"power":"263442","gender"
	 *            :"男","direct":"1","preservedArgs":"10:23"} 1、进入游戏
	 *            2、创建角色 3、角色升级
	 */
	@Override
	public void report(Activity activity, String userExtraData) {
		// Both steps catch their own errors, so a failed SDK role upload still lets the platform
		// role report run.
		submitUserInfor(activity, userExtraData);
		onEventCreateRole(userExtraData);
	}

	/**
	 * Maps the report type to the SDK's action codes: enterServer or "1" gives 2, createRole or
	 * "2" gives 1, and levelUp or "3" gives 3. Other types return before any role field changes. A
	 * numeric type 1 is read as "1" because getString converts numbers.
	 */
	public void submitUserInfor(final Activity activity, String userExtraData) {
		try {
			JSONObject contentObj = new JSONObject(userExtraData);
			String type = contentObj.getString("type");
			int actionType = -1;
			switch (type) {
			case "enterServer":
			case "1":
				// 进入游戏
				actionType = 2;
				break;
			case "createRole":
			case "2":
				// 创建角色
				actionType = 1;
				break;
			case "levelUp":
			case "3":
				// 角色升级
				actionType = 3;
				break;
			default:
				return;
			}

			// The fields are updated one by one. If a later key is missing, the earlier fields
			// keep their new values and the SDK is not called. Example: zoneid 11 is stored as
			// "11".
			serverId = contentObj.getInt("zoneid") + "";
			roleId = contentObj.getString("roleid");
			roleName = contentObj.getString("rolename");
			roleLevel = contentObj.getString("rolelevel");
			serverName = contentObj.getString("zonename");
			vip = contentObj.getString("vip");
			partyName = contentObj.getString("partyname");
			// 参数说明：
			// param activity 上下文
			// param bean 角色参数
			SdkRoleBean bean = new SdkRoleBean();
			bean.setType(actionType);
			bean.setRole_id(roleId);// 角色id
			// rolelevel, power and vip must be integer strings. A value like "33.5" throws
			// NumberFormatException, which is caught, so the SDK upload is skipped.
			bean.setRole_level(Integer.parseInt(roleLevel));// 角色等级
			bean.setServer_id(serverId);// 区服id
			bean.setRole_name(roleName);// 角色名字
			bean.setSname(serverName);// 区服名字
			bean.setParty_name(partyName);// 帮派名字
			int powerVal = Integer.parseInt(contentObj.getString("power"));
			bean.setPower(powerVal);
			// The login time is in seconds since the epoch, cast to int.
			int last_login_time = (int) (System.currentTimeMillis() / 1000);
			bean.setLast_login_time(last_login_time);// 登录时间
			bean.setVip_level(Integer.parseInt(contentObj.getString("vip")));
			ElManager.getInstance().SDKupRoleInfo(activity, bean);
		} catch (JSONException | NumberFormatException e) {
			Log.e("YD", "juyou submit info parse exception", e);
		}
	}

	/**
	 * 保存登录上报的用户信息
	 */
	private void saveUserInfoInLogin(final Activity activity,
			final JSONObject loginBackInfo) {
		// Keeps a uid-keyed account list in "account_password". It always replaces "cur_account"
		// with this user and writes the whole list to the y_uid file.
		try {
			String userName = loginBackInfo.optString("userName");
			String token = loginBackInfo.optString("token");
			String uid = loginBackInfo.optString("uid");
			loginBackInfo.optString("openId");
			String caller = "quickRegist";
			String accountList = SharedPreferencesUtil.getStringValue(
					"account_password", "{}");
			JSONObject userListJson = new JSONObject(accountList);
			JSONObject userInfo = userListJson.optJSONObject(uid);
			// The default password is the last six characters of userName, so "player123456" gives
			// "123456". A shorter name is used whole.
			String password = userName.substring(Math.max(0, userName.length() - 6));
			long systemTime = System.currentTimeMillis();
			// A new uid gets a full entry with an MD5 password. A known uid keeps its passwd and
			// other fields, and only name, token and loginTime are refreshed.
			if (userInfo == null) {
				// 如果不存在，就设置一个默认的
				JSONObject newUserJson = new JSONObject();
				newUserJson.put("passwd", MD5Utils.md5(password));
				newUserJson.put("tel", "");
				newUserJson.put("token", token);
				newUserJson.put("userName", userName);
				newUserJson.put("uid", uid);
				newUserJson.put("loginTime", systemTime);
				newUserJson.put("isQR", 1);
				newUserJson.put("caller", caller);// 其他账号标识
				userListJson.put(uid, newUserJson);
				SharedPreferencesUtil.setStringValue("cur_account",
						newUserJson.toString());
				SharedPreferencesUtil.setJsonValue("account_password", uid,
						newUserJson);
			} else {
				userInfo.put("userName", userName);
				userInfo.put("token", token);
				userInfo.put("loginTime", systemTime);
				userListJson.put(uid, userInfo);
				SharedPreferencesUtil.setStringValue("cur_account",
						userInfo.toString());
				SharedPreferencesUtil.setJsonValue("account_password", uid,
						userInfo);
			}
			UserInfoUtils.writeTxtToFile(userListJson.toString(),
					UserInfoUtils.getUserInfoPath(activity), "y_uid");
		} catch (JSONException e) {
			Log.e("YD", "juyou save info parse exception", e);
		}
	}

	/**
	 * Adds the current ydUid and the CHANNEL config value to extInfo. If extInfo is not valid
	 * JSON, it is returned unchanged.
	 */
	private String getExtInfo() {
		String channelId = YdConfigUtil.getStringValueInConfig("CHANNEL");
		try {
			JSONObject extInfoObject = new JSONObject(extInfo);
			extInfoObject.put("uid", ydUid);
			extInfoObject.put("channelId", channelId);
			Log.e("YD", "juyou ext info = " + extInfoObject);
			return extInfoObject.toString();
		} catch (JSONException e) {
			Log.e("YD", "juyou ext info exception", e);
			return extInfo;
		}
	}

	/**
	 * 角色信息上报
	 * 
	 * @param userExtraData
	 *            Json格式的用户数据
	 *            {"roleid":"user1_001","rolename":"ssss","rolelevel":"33",
	 *            "zoneid"
	 *            :11,"zonename":"测试一区","balance":"0","vip":"4","partyname"
	 *            :"partyname",
	 *            "rolelevelmtime":1369578770,"rolecreatetime":1368114100,
	 *            "type":1
	 *            ,"power":"263442","gender"
	 *            :"男","direct":"1","preservedArgs":"10:23"} 1、进入游戏
	 *            2、创建角色 3、角色升级
	 * 
	 */
	public void onEventCreateRole(String userExtraData) {
		// 上报数据
		SharedPreferencesUtil.setStringValue("role_info", userExtraData);
		// role_info is overwritten before the type check, so even a report with an unrecognised
		// type is what the next order request reads.
		try {
			JSONObject contentObj = new JSONObject(userExtraData);
			String type = contentObj.getString("type");
			int actionType = -1;
			// The action codes differ from submitUserInfor: type 1 gives 0, type 2 gives 1, and
			// type 3 gives 2.
			switch (type) {
			case "enterServer":
			case "1":
				actionType = 0;
				break;
			case "createRole":
			case "2":
				actionType = 1;
				break;
			case "levelUp":
			case "3":
				actionType = 2;
				break;
			default:
				return;
			}

			String gendertype = contentObj.getString("gender");
			int gender = 0;
			// Gender "男" gives 1 and "女" gives 2. Any other string gives 0. A missing gender key
			// throws and aborts the report.
			if (gendertype.equals("男")) {
				gender = 1;
			} else if (gendertype.equals("女")) {
				gender = 2;
			} else {
				gender = 0;
			}

			Map<String, Object> params = new HashMap<>();
			params.put("actionType", actionType);
			params.put("appID", ydAppId);
			params.put("openId", ydOpenId);
			params.put("uid", ydUid);
			// 角色所在区服
			params.put("zoneId", contentObj.getInt("zoneid"));
			// 区服名称
			params.put("zoneName", contentObj.getString("zonename"));
			params.put("roleId", contentObj.getString("roleid"));
			// 角色名称
			params.put("roleName", contentObj.getString("rolename"));
			// getInt and getLong also accept numeric strings, so "33" for rolelevel and "263442"
			// for power both work.
			params.put("roleLevel", contentObj.getInt("rolelevel"));
			// vip等级
			params.put("vipLevel", contentObj.getInt("vip"));
			// 性别 1：男 2：女 0：未知 默认传0
			params.put("gender", gender);
			// 玩家战力
			params.put("powerValue", contentObj.getLong("power"));
			// createRoleTimestamp comes from rolecreatetime when present. Otherwise it is set to
			// the current time in seconds, only for createRole.
			if (contentObj.has("rolecreatetime")) {
				params.put("createRoleTimestamp",
						contentObj.getLong("rolecreatetime"));
			} else {
				if (actionType == 1) {
					params.put("createRoleTimestamp",
							System.currentTimeMillis() / 1000);
				}
			}
			params.put("channelId",
					YdConfigUtil.getStringValueInConfig("CHANNEL"));
			params.put("ext", getExtInfo());
			// The sign covers the map before zoneName and roleName are URL-encoded and before sign
			// itself is added.
			String sign = URLEncoder.encode(SignUtils.getSign16(
					PackageUtils.mapToString(params), ydOpenKey));
			params.put("zoneName", URLEncoder.encode(params.get("zoneName") + ""));
			params.put("roleName", URLEncoder.encode(params.get("roleName").toString()));
			params.put("sign", sign);
			Log.d("YD", "juyou role:" + PackageUtils.mapToString(params));
			HttpUrlConnectionUtil.postWithUrlEncodeInBody(
					YdConfigUtil.getStringValueInConfig("ACTION_CREATE_ROLE"),
					params, new HttpResponseListener() {

						// The response is only logged. Failures never reach the game.
						@Override
						public void onSuccess(String result) {
							Log.d("YD", "juyou role request is success "
									+ result);
						}

						@Override
						public void onFail(int errorcode, String msg) {
							Log.e("YD", String.format(
									"juyou role request fail(%s - %s)",
									errorcode, msg));
						}
					});
		} catch (Exception e) {
			Log.e("YD", "juyou role exception", e);
		}
	}

	@Override
	public void exit(Activity activity) {
		// Exit goes through SDKManagementImpl rather than ElManager.
		SDKManagementImpl.getInstace().SDKexit(activity);
	}

	@Override
	public void onStart(Activity activity) {
		ElManager.getInstance().onStart(activity);
	}

	@Override
	public void onStop(Activity activity) {
		ElManager.getInstance().onStop(activity);
	}

	@Override
	public void onDestroy(Activity activity) {
		ElManager.getInstance().onDestroy(activity);
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		ElManager.getInstance().onNewIntent(activity, intent);
	}

	@Override
	public void onRestart(Activity activity) {
		ElManager.getInstance().onRestart(activity);
	}

	@Override
	public void onPause(Activity activity) {
		ElManager.getInstance().onPause(activity);
	}

	@Override
	public void onResume(Activity activity) {
		ElManager.getInstance().onResume(activity);
	}

	@Override
	public void loginOut(Activity activity) {
		// This method does not call mYdCallBack. Logout reaches the game only through the
		// sdk_loginoutOnsuccess callback registered in init.
		ElManager.getInstance().SDKloguot(activity);
		SharedPreferencesUtil.setBooleanValue("auto_login", false);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		ElManager.getInstance().onActivityResult(activity, requestCode,
				resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(Activity activity, int requestCode,
			String[] permissions, int[] grantResults) {

	}

	@Override
	public String getChannelInfo(Activity activity) {
		// The same CHANNEL config value is also sent as simpleCode and channelId in the platform
		// requests.
		return YdConfigUtil.getStringValueInConfig("CHANNEL");
	}

}
