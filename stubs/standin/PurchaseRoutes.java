/* Stand-in shop server: the paths of purchasing and scanning (jobs H1-H3). */
package standin;

class PurchaseRoutes {
	static void register(final ShopServer s) {
	}
}
