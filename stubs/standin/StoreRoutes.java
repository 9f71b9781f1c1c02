/* Stand-in shop server: the paths of the store (jobs E1-E6). */
package standin;

class StoreRoutes {
	static void register(final ShopServer s) {
	}
}
