package com.weltarix.p2p.auth;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The token server's API. key is the MD5 that the engines compute over the other four fields.
 */
public interface RequestInterface {
	@FormUrlEncoded
	@POST("getToken")
	Observable<GetTokenBean> getToken(@Field("phoneNo") String userName, @Field("password") String password,
			@Field("equipmentno") String devID, @Field("key") String key, @Field("vi") String vi);
}
