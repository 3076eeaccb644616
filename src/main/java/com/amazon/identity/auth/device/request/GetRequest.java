/*
 * Builds bodiless HTTP GET requests: createRequest wraps the URL in an HttpGet, and the entity and
 * response hooks do nothing.
 */
package com.amazon.identity.auth.device.request;

import android.content.Context;

import com.amazon.identity.auth.device.dataobject.AppInfo;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class GetRequest<T extends ResponseCallback> extends BaseRequest<T> {
   public GetRequest(final Context context, final AppInfo appInfo) {
      super(context, appInfo);
   }

   @Override
   protected void setRequestEntity() {
      // no entity in GET requests
   }

   @Override
   protected HttpRequestBase createRequest(final String url) {
      return new HttpGet(url);
   }

   /**
    * Empty, so any response handling must be added by a subclass that overrides this method.
    */
   @Override
   protected void processResponse() {
   }
}
