/* Stand-in shop server: the paths of web page actions and location (jobs A3, A4, K1, K2). */
package standin;

class WebRoutes {
	static void register(final ShopServer s) {
	}
}
