/*
 * Supplies pager pages from a fixed list of ServerListFragment instances; each position returns
 * the list element at that index.
 */
package free.vpn.unblock.proxy.vpn.master.pro.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;

import java.util.List;

public class ServerPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list order sets the page positions, and its size is the page count.
     */
    private List<ServerListFragment> fragments;

    public ServerPagerAdapter(FragmentManager fm, List<ServerListFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public ServerListFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        for (ServerListFragment fragment : fragments) {
            fragment.refreshServers();
        }
    }
}
