/*
 * Static entry point for the SDK. `init` or `initI18N` runs first. It hands a configuration to
 * `MatrixCore`, along with a provider that answers header lookups from the stored access token and
 * user id, and then sets up `MatrixLocal` for the configured domain. `initI18N` also passes a
 * cloud public key, read from shared preferences, to both network-configuration managers of
 * `MatrixLocal`. `configGlobal` works on its own: it asks a region router over HTTP for the region
 * of a country and environment. Each manager accessor creates its instance on the first call and
 * returns that same instance afterwards.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixProvider;
import galbetia.matrix.local.MatrixLocal;
import galbetia.matrix.service.Configuration;
import galbetia.matrix.service.HttpHelper;
import galbetia.matrix.service.I18NMatrixConfiguration;
import galbetia.matrix.service.MatrixConfiguration;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.util.PreferencesUtils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Matrix {

	/**
	 * Each field stays null until its accessor first runs, then holds that instance for the rest
	 * of the process; nothing here resets it.
	 */
	private static DataManager dataManager;
	private static DeviceDataManager deviceDataManager;
	private static ClassDataManager classDataManager;
	private static AccountManager accountManager;
	private static BindManager bindManager;
	private static ProductManager productManager;
	private static OTAManager otaManager;
	private static BlobStoreManager blobStoreManager;
	private static SocketManager socketManager;
	private static WareHouseManager wareHouseManager;

	/**
	 * Shortcut for the non-I18N configuration; all setup happens in `init(Context,
	 * Configuration)`.
	 */
	public static void init(Context context, String domainId, long appId, int targetId, int protocolVersion) {
		init(context, new MatrixConfiguration(domainId, appId, targetId, protocolVersion));
	}

	public static void initI18N(Context context, String domainId, long appId) {
		// Passes empty strings for language, country, timezone and the preference key.
		initI18N(context, domainId, appId, "", "", "", "");
	}

	public static void initI18N(Context context, String domainId, long appId, String language, String country,
			String timezone, String publicKeyPrefKey) {
		init(context, new I18NMatrixConfiguration(domainId, appId, language, country, timezone, publicKeyPrefKey));
		// Runs after `init`, so `MatrixLocal.init` has already run for this domain before its
		// net-config managers are touched; when nothing is stored under the key, both managers are
		// left unchanged.
		String publicKey = PreferencesUtils.getString(context, publicKeyPrefKey);
		if (!TextUtils.isEmpty(publicKey)) {
			MatrixLocal.apModeNetConfigManager().setCloudPublicKey(publicKey);
			MatrixLocal.smartModeNetConfigManager().setCloudPublicKey(publicKey);
		}
	}

	/**
	 * Posts `countryCode` and an environment name to the region router. The callback gets the raw
	 * body on success, or a `MatrixError` on network failure, a non-ack reply or an unexpected
	 * content type. Because the call is enqueued, the callback runs on an OkHttp worker thread,
	 * not the main thread.
	 */
	public static void configGlobal(final String majorDomain, int targetServer, final String countryCode,
			final MatrixCallback<String> callback) {
		// A new client is built per call, with the same limit used for both the connect and read
		// timeouts.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(HttpHelper.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
				.readTimeout(HttpHelper.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
		Request.Builder builder = new Request.Builder();
		// build request for http header values
		builder.addHeader("X-Zc-Major-Domain", majorDomain);
		builder.addHeader("X-Zc-Version", "1");
		// build body for country and environment
		Map<String, String> map = new HashMap<>();
		map.put("countryCode", countryCode);
		// 0 maps to test and 1 to product; any other value, for example 2 or -1, maps to dev.
		map.put("environment", (targetServer == 0 ? "test" : (targetServer == 1 ? "product" : "dev")));
		Gson gson = new Gson();
		String jsonString = gson.toJson(map);
		// `getBytes()` uses the platform default charset, which is UTF-8 on Android.
		byte[] data = jsonString.getBytes();
		// build the POST request to the region router (the setting galbetia.region.router)
		Request request = builder.post(RequestBody.create(MediaType.parse("application/x-zc-object"), data))
				.url(System.getProperty("galbetia.region.router", "https://lbrouter.cloud.example") + "/zc-global/v1/getRegion").build();

		// request call with communicate okHttp3 request-object
		client.newCall(request).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				callback.error(new MatrixError(e));
			}

			public void onResponse(Call call, Response response) throws IOException {
				try {
					ResponseBody responseBody = response.body();
					// Only an ack message name counts as success. Anything else has its body
					// parsed as a MatrixError and thrown into the catch below, so it reaches
					// callback.error; a body that is no JSON, such as an error page, gives 1999.
					if ("X-Zc-Ack".equals(response.header("X-Zc-Msg-Name"))) {
						// The comparison is exact, so a content type that differs in spacing or
						// case from these two strings ends in error 1999.
						String contentType = responseBody.contentType().toString();
						if (contentType.equals("application/x-zc-object")
								|| contentType.equals("application/json;charset=utf-8")) {
							callback.success(responseBody.string());
						} else {
							throw new MatrixError(1999, "Invalid Payload Format");
						}
					} else {
						Gson gson = new Gson();
						throw gson.fromJson(response.body().string(), MatrixError.class);
					}
				} catch (MatrixError e) {
					e.printStackTrace();
					callback.error(e);
				} catch (JsonSyntaxException e) {
					callback.error(new MatrixError(e));
				}
			}
		});

	}

	/**
	 * Only the application context is kept in the static field, not the context passed in.
	 * `MatrixCore` asks the provider by header name: the signature header gets the stored access
	 * token, the user id header gets the stored user id as a string, and any other name gets null.
	 */
	public static void init(Context context, Configuration configuration) {
		appContext = context.getApplicationContext();
		MatrixCore.init(configuration, new MatrixProvider<String, String>() {
			@Override
			public String get(String key) {
				switch (key) {
				case "X-Zc-User-Signature":
					return AccountStorage.TokenType.Access.restore();
				case "X-Zc-User-Id":
					return String.valueOf(AccountStorage.restoreUserId());
				default:
					return null;
				}
			}
		}, new HttpInterceptorImpl());
		// `MatrixLocal` is set up after `MatrixCore`, using the domain id from the same
		// configuration.
		MatrixLocal.init(context, configuration.getDomainId());
	}

	public static AccountManager accountManager() {
		if (accountManager == null)
			accountManager = new AccountManager();
		return accountManager;
	}

	public static BindManager bindManager() {
		if (bindManager == null)
			bindManager = new BindManager();
		return bindManager;
	}

	public static ProductManager productManager() {
		if (productManager == null)
			productManager = new ProductManager();
		return productManager;
	}

	public static OTAManager otaManager() {
		if (otaManager == null)
			otaManager = new OTAManager();
		return otaManager;
	}

	public static BlobStoreManager blobStoreManager() {
		if (blobStoreManager == null)
			blobStoreManager = new BlobStoreManager();
		return blobStoreManager;
	}

	/**
	 * Package-private, unlike the other accessors, so only classes in this package reach the
	 * socket manager.
	 */
	static SocketManager socketManager() {
		if (socketManager == null)
			socketManager = new SocketManager();
		return socketManager;
	}

	public static DeviceDataManager deviceDataManager() {
		if (deviceDataManager == null)
			deviceDataManager = new DeviceDataManager();
		return deviceDataManager;
	}

	public static ClassDataManager classDataManager() {
		if (classDataManager == null)
			classDataManager = new ClassDataManager();
		return classDataManager;
	}

	public static DataManager dataManager() {
		if (dataManager == null)
			dataManager = new DataManager();
		return dataManager;
	}

	public static WareHouseManager wareHouseManager() {
		if (wareHouseManager == null)
			wareHouseManager = new WareHouseManager();
		return wareHouseManager;
	}

	/**
	 * Set by `init`; stays null until `init` has run.
	 */
	static Context appContext;
}
