/*
 * Binds the factory's card list to a RecyclerView: the item count and each position's view type
 * are read from the shared SocialNetworkCardFactory instance, so that instance must be initialised
 * before the list is shown. onCreateViewHolder maps each type to a layout and a holder class, and
 * onBindViewHolder casts the holder back to the class that matches the position's type. For
 * example, a fresh factory holds only the header, so the count is 1, position 0 has type 0, and
 * one NetworkCardHeader is inflated from item_social_networks_header.
 */
package com.caltefen.flowercollage.ui.social.cards;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltefen.flowercollage.R;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.plus.PlusOneButton;

public class SocialNetworksCardsAdapter extends RecyclerView.Adapter<SocialNetworksCardsAdapter.NetworkCardViewholder> {

    @Override
    public int getItemCount() {
        // Queries the factory on every call rather than caching, so cards added there appear once
        // the adapter is notified.
        return SocialNetworkCardFactory.getInstance().getCardsCount();
    }

    @Override
    public int getItemViewType(int position) {
        return SocialNetworkCardFactory.getInstance().getCardType(position);
    }

    @Override
    public void onBindViewHolder(SocialNetworksCardsAdapter.NetworkCardViewholder holder, int position) {
        // RecyclerView only passes a holder created for the same view type, so each cast below
        // matches the class built in onCreateViewHolder.
        int type = getItemViewType(position);
        switch (type) {
            case SocialNetworkCardFactory.TYPE_HEADER: {
                NetworkCardHeader concretePhotoItem = (NetworkCardHeader) holder;
                break;
            }
            case SocialNetworkCardFactory.TYPE_ONLY_OWN: {
                NetworkCardOnlyOwnPhotos concretePhotoItem = (NetworkCardOnlyOwnPhotos) holder;
                break;
            }
            case SocialNetworkCardFactory.TYPE_PUBLIC: {
                NetworkCardOnlyPublicPhotos concretePhotoItem = (NetworkCardOnlyPublicPhotos) holder;
                break;
            }

        }
    }

    @Override
    public NetworkCardViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the three constants.
        NetworkCardViewholder viewHolder = null;
        View v;
        switch (viewType) {
            case SocialNetworkCardFactory.TYPE_HEADER: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_networks_header, parent, false);
                viewHolder = new NetworkCardHeader(v);
                break;
            }
            case SocialNetworkCardFactory.TYPE_ONLY_OWN: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_facebook_card, parent, false);
                viewHolder = new NetworkCardOnlyOwnPhotos(v);
                break;
            }
            case SocialNetworkCardFactory.TYPE_PUBLIC: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_public_photo_card, parent, false);
                viewHolder = new NetworkCardOnlyPublicPhotos(v);
                break;
            }

        }
        return viewHolder;
    }

    /**
     * Non-static inner classes, so each holder keeps a reference to its adapter; logo is assigned
     * only by the header holder.
     */
    abstract class NetworkCardViewholder extends RecyclerView.ViewHolder {
        ImageView logo;

        public NetworkCardViewholder(View itemView) {
            super(itemView);
        }
    }

    class NetworkCardOnlyOwnPhotos extends NetworkCardViewholder {
        TextView ownPhotoTitle;

        public NetworkCardOnlyOwnPhotos(View itemView) {
            super(itemView);
        }
    }

    /**
     * Extends the own-photos holder, so a public card's holder also passes a cast to
     * NetworkCardOnlyOwnPhotos, and it adds a title for friends' photos.
     */
    class NetworkCardOnlyPublicPhotos extends NetworkCardOnlyOwnPhotos {
        TextView friendsPhotoTitle;

        public NetworkCardOnlyPublicPhotos(View itemView) {
            super(itemView);
        }
    }

    class NetworkCardHeader extends NetworkCardViewholder {
        LikeView likeView;
        PlusOneButton mPlusOneButton;

        /**
         * Views are looked up and styled once, when the holder is created, not on each bind; the
         * layout must contain these ids, or findViewById returns null and the LikeView calls
         * throw.
         */
        public NetworkCardHeader(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.networks_header_ico);
            likeView = (LikeView) itemView.findViewById(R.id.app_facebook_like_btn);
            // The standard style with an inline auxiliary position places the like count or social
            // sentence beside the button.
            likeView.setLikeViewStyle(LikeView.Style.STANDARD);
            likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
            mPlusOneButton = (PlusOneButton) itemView.findViewById(R.id.app_plus_one_btn);

        }
    }
}
