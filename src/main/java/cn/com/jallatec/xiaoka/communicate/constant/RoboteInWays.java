/*
 * Draws a random entry style and maps it to the matching entrance GIF from Gifs.
 */
package cn.com.jallatec.xiaoka.communicate.constant;

public class RoboteInWays {

    public static int getRandomNum(){
        // The raw draw is 0 to 3 and 3 is folded into 1, so results are 0, 1 or 2, with 1 twice as
        // likely (2 in 4).
        int randomNum = (int)(Math.random()*4);
        if(randomNum==3){
            randomNum=1;
        }
        return randomNum;
    }

    /**
     * Any value outside 0 to 3 falls back to the top-show-head GIF.
     */
    public static int getGifResouce(int roboteInWay) {

        int gif;
        switch (roboteInWay) {
            case 0:
                gif = Gifs.gifs.get(Gifs.TOP_SHOW_HEAD);
                break;
            case 1:
                gif = Gifs.gifs.get(Gifs.RIGHT_SHOW_HEAD);
                break;
            case 2:
                gif = Gifs.gifs.get(Gifs.FIVE_SHOW_HEAD);
                break;
            case 3:
                gif = Gifs.gifs.get(Gifs.ROLLED_IN_CENTER);
                break;
            default:
                gif = Gifs.gifs.get(Gifs.TOP_SHOW_HEAD);
                break;
        }
        return gif;
    }

}
