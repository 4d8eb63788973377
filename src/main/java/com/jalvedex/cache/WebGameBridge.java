/*
 * Connects server responses and script calls to a WebViewController held in one field. getInstance
 * returns an instance of "com.jalvedex.web.PotpWebGameBridge" when StringUtils reports that class
 * exists, and a plain WebGameBridge otherwise. In this class, the game, URL and script hooks have
 * empty bodies, and handlePapayaUrl returns false.
 */
package com.jalvedex.cache;

import com.jalvedex.web.WebViewController;

import java.net.URL;
import java.util.Vector;

public class WebGameBridge implements ConnectionDelegate {
   private WebViewController controller;

   protected WebGameBridge() {
   }

   /**
    * Creates a new instance on every call rather than sharing one.
    */
   public static WebGameBridge getInstance() {
      return StringUtils.existClass("com.jalvedex.web.PotpWebGameBridge")?(WebGameBridge)StringUtils.newInstance("com.jalvedex.web.PotpWebGameBridge"):new WebGameBridge();
   }

   /**
    * Script calls made before setController or after clear are dropped.
    */
   public final void callJS(String script) {
      if(this.controller != null) {
         this.controller.callJS(script);
      }

   }

   public final void clear() {
      this.controller = null;
   }

   public final WebViewController getController() {
      return this.controller;
   }

   public final boolean handlePapayaUrl(WebViewController controller, PageView view, String scheme, String command, String argument, URL url) {
      return false;
   }

   /**
    * Posts the response with runInHandlerThread, so handlerServerResponseInUIThread receives it
    * when the post runs.
    */
   public final void handleServerResponse(Vector<Object> response) {
      final WebGameBridge bridge = this;
      final Vector data = response;
      ThreadUtils.runInHandlerThread(new Runnable() {
         public final void run() {
            bridge.handlerServerResponseInUIThread(data);
         }
      });
   }

   public final void handlerServerResponseInUIThread(Vector<Object> response) {
   }

   public final void onGameClosed() {
   }

   public final void openUrl(String url) {
   }

   public final void setController(WebViewController controller) {
      this.controller = controller;
   }

   public final void setWebView(PageView view) {
   }

   public final void startGame(int gameId, int version, String[] keys, String[] values, byte[] data, int x, int y, int flags) {
   }

   public final void startScript(byte[] script) {
   }
}
