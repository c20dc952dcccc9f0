package org.evletro.library.gallery;

/**
 * Implemented by the gallery to learn each container's fitted image size and every zoom change.
 */
public interface HorizontalGalleryImageContenerCallback {
	/**
	 * Indique que la vue de l'image a été calculé et initilisé. Doit être utilisé pour la taille du layout
	 * @param width Largeur
	 * @param height Hauteur
	 * @param position Position dans la liste 
	 */
	void onInitImageSize(int width, int height, int position);
	
	/**
	 * Indique q'il y a eu un zoom sur l'image
	 */
	void onZoom();
}
