final class PointUploader implements Runnable {

    private GameCanvas	owner;
    private final int points;

    PointUploader(GameCanvas owner,int points) {
        this.owner = owner;
        this.points=points;
    }

    /**
     * owner.uploaded gets true only if the SMS was sent.
     */
    public final void run() {
        owner.uploaded = SmsSender.sendStatus(points);
        
        System.out.println(" 积分上传完毕~~");

    }
}
