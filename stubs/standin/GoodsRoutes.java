/* Stand-in shop server: the paths of goods (jobs F1-F5). */
package standin;

class GoodsRoutes {
	static void register(final ShopServer s) {
	}
}
