/*
 * Posts a coupon code to /coupon_purchases with a CodeData body, expecting no response data. On
 * success it delivers a CouponPurchaseCreatedEvent.
 */
package sk.garrizo.artcodeapps.synclib.service.request;

import com.google.gson.JsonParseException;

import java.io.IOException;

import sk.garrizo.artcodeapps.synclib.service.event.CouponPurchaseCreatedEvent;
import sk.garrizo.artcodeapps.synclib.service.request.base.BaseRestApiRequest;
import sk.garrizo.artcodeapps.synclib.util.RestApiException;

public class CreateCouponPurchaseRequest extends BaseRestApiRequest<Void> {

	private final String code;

	public CreateCouponPurchaseRequest(String code) {
		super(Void.class, false);

		// Sets a flag that the base class reads, before the code field is assigned.
		persistOnFailure(true);

		this.code = code;
	}

	@Override
	protected Void sendRestRequest() throws IOException, JsonParseException, RestApiException {
		return restApiService.post("/coupon_purchases", new CodeData(code), responseClass);
	}

	@Override
	protected Object prepareDataEvent(Void data, boolean fresh) {
		// The Void result is ignored, and the event carries no data.
		return new CouponPurchaseCreatedEvent();
	}

	@Override
	public String cacheKey() {
		return "";
	}

	/**
	 * Body holding the single code field.
	 */
	static class CodeData {

		private final String code;

		public CodeData(String code) {
			this.code = code;
		}
	}
}
