/*
 * Fetches product descriptions from the zc-product service, version 1: `getAllProducts` lists
 * every product of the domain, and `getProduct` fetches one product by id. Before the typed result
 * reaches the callback, `GsonUtil` unwraps each JSON reply from a named key, `products` or
 * `product`.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.model.ProductInfo;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.GsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ProductManager {

	private final MatrixService service;
	private static final ServiceApi GET_ALL_PRODUCT = new ServiceApi("getDomainProduct");
	private static final ServiceApi GET_PRODUCT = new ServiceApi("getProduct");

	ProductManager() {
		service = new MatrixService("zc-product", 1);
	}

	public void getAllProducts(final MatrixCallback<List<ProductInfo>> callback) {
		// Calls the service with the `ServiceApi` directly and null as the second argument, unlike
		// `getProduct`, which wraps its call in a `StringRequest`.
		service.requestAsync(GET_ALL_PRODUCT, null, new MatrixCallback<String>() {
			@Override
			public void success(String s) {
				// The anonymous `TypeToken` subclass keeps the `List<ProductInfo>` element type
				// available at run time for Gson.
				callback.success(GsonUtil.parseList(s, "products", new TypeToken<List<ProductInfo>>() {
				}));
			}

			@Override
			public void error(MatrixError error) {
				callback.error(error);
			}
		});
	}

	public void getProduct(String productId, final MatrixCallback<ProductInfo> callback) {
		// `productId` fills the `StringRequest` slot that `OTAManager` fills with a subdomain, and
		// no parameter map is sent.
		StringRequest request = new StringRequest(GET_PRODUCT, productId, null);
		service.requestAsync(request, new MatrixCallback<String>() {
			@Override
			public void success(String s) {
				callback.success(GsonUtil.parseElement(s, "product", new TypeToken<ProductInfo>() {
				}));
			}

			@Override
			public void error(MatrixError error) {
				callback.error(error);
			}
		});
	}
}
