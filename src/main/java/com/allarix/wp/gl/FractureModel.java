/*
 * Abstract model base bound to the fracture shader. The constructor casts the generic scene and
 * params objects to Scene and MyParams. It tracks which sprite-sheet sprite the model shows and
 * fetches that sprite's texture region lazily through the scene's texture manager.
 */
package com.allarix.wp.gl;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.TextureManagerBase;
import com.allarix.wp.settings.MyParams;
import com.allarix.wp.shader.ShaderManager;

public abstract class FractureModel extends Model {
    private SpriteSheet.Sprite mSprite = SpriteSheet.Sprite.normal;

    Scene mScene = null;
    MyParams mParams = null;

    TextureManagerBase.Texture mTexture = null;

    public FractureModel(SceneBase scene) {
        super(scene);

        // These casts throw ClassCastException if the scene or params are not the Scene and
        // MyParams types.
        mScene = (Scene)mSceneObj;
        mParams = (MyParams)mParamsObj;
        mShaderType = ShaderManager.FractureShaderType.Fracture;
    }

    public static float getSpriteRatio(SpriteSheet.Sprite sprite) {
        return (float)sprite.width / sprite.height;
    }

    public SpriteSheet.Sprite getSprite() {
        return this.mSprite;
    }

    /**
     * grabTexture fetches only while mTexture is null, so once a texture is held, a later sprite
     * change does not replace it.
     */
    public void setSprite(SpriteSheet.Sprite sprite) {
        this.mSprite= sprite;
        this.setTextureResId(sprite.res);
    }

    protected void grabTexture() {
        if (mTexture == null) {
            SpriteSheet.Sprite sprite = getSprite();
            mTexture = mScene.mTextureManager.getTexture(sprite.ordinal(),
                    sprite.res, sprite.x, sprite.y, sprite.width, sprite.height, ShaderManager.FractureShaderType.Fracture);
        }
    }

}
